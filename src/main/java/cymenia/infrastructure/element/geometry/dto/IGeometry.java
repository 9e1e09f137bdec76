/*
 * Interface that exposes a geometry's length and maximum velocity through getters only.
 */
package cymenia.infrastructure.element.geometry.dto;

import cymenia.units.Length;
import cymenia.units.Velocity;

public interface IGeometry {

	public Length getLength();
	public Velocity getMaxVelocity();
	
}
