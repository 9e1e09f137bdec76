package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.units.Time;

/**
 * A piece of infrastructure that a train is granted and releases as a whole.
 */
public interface IInfrastructureResource {

	LinkPath getPath();

	/**
	 * Returns how this resource overlaps another one in space.
	 * 
	 * @param other
	 *            another resource
	 * @return the overlap type of the first overlapping edges, NONE if they do
	 *         not overlap
	 */
	OverlapType getOverlapType(IInfrastructureResource other);

	Time getGrantTime();

	Time getReleaseTime();
}
