/*
 * Null-object conflict meaning no conflict at all, with type NONE, overlap NONE, no train
 * attributes, and no dispatching required.
 */
package cymenia.dispatching.conflict;

import java.util.List;

import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

public class NoneConflict extends OccupancyConflict {
	
	public static NoneConflict create() {
		return new NoneConflict();
	}
	
	private NoneConflict() {
		super(OverlapType.NONE, null, null);
		conflictType = ConflictType.NONE;
	}
	
	@Override
	public List<IInfrastructureResource> getRequestResouces() {
		return null;
	}
	
	@Override
	public AbstractTrainSimulator getFirstTrain() {
		return null;
	}
	@Override
	public AbstractTrainSimulator getNextTrain() {
		return null;
	}
	@Override
	public boolean isRequireDispatching() {
		return false;
	}
	@Override
	public String toString() {
		return conflictType.toString();
	}
}
