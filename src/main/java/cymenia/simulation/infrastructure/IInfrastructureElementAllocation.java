package cymenia.simulation.infrastructure;

import java.util.Set;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * The occupation of one infrastructure element by trains, edge by edge.
 */
public interface IInfrastructureElementAllocation {

	/**
	 * Returns the trains that occupy a part of the element that conflicts with
	 * the given edge.
	 * 
	 * @param edge
	 *            an edge on the element
	 * @return a new set of the occupying trains
	 */
	Set<AbstractTrainSimulator> getOccupiers(LinkEdge edge);

	void occupy(AbstractTrainSimulator train, LinkEdge edge);

	void release(AbstractTrainSimulator train, LinkEdge edge);
}
