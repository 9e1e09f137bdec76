package cymenia.dispatching.conflict;

import java.util.List;

import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Conflict of a request that fails the deadlock test. The deadlock test names
 * no blocking train, so only the requesting train is known.
 */
public class DeadlockConflict extends Conflict {

	public static DeadlockConflict getInstance(DeadlockTestResult result) {
		return new DeadlockConflict(result);
	}

	private DeadlockConflict(DeadlockTestResult result) {
		this.result = result;
		conflictType = ConflictType.DEADLOCK;
	}

	@Override
	public List<IInfrastructureResource> getRequestResouces() {
		return result.getRequestEvent().getRequestedResources();
	}

	/**
	 * @return null, as the deadlock test names no blocking train
	 */
	@Override
	public AbstractTrainSimulator getFirstTrain() {
		return null;
	}

	/**
	 * @return the train whose request failed the deadlock test
	 */
	@Override
	public AbstractTrainSimulator getNextTrain() {
		return result.getRequestEvent().getSource();
	}

	@Override
	public boolean isRequireDispatching() {
		return false;
	}

	@Override
	public String toString() {
		return getNextTrain().getTrain().getNumber() + " :" + conflictType;
	}

	private DeadlockTestResult result;
}
