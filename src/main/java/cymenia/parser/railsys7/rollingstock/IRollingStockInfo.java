package cymenia.parser.railsys7.rollingstock;

import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Velocity;

/**
 * A piece of rolling stock of a train definition file: a locomotive or a
 * wagon.
 */
public interface IRollingStockInfo {

	Length getLength();

	Velocity getMaxVelocity();

	Mass getMass();
}
