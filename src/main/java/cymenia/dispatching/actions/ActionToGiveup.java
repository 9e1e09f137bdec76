package cymenia.dispatching.actions;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * The action to let the concerned train give up its request in favour of the
 * other train of a conflict.
 */
public class ActionToGiveup extends Action {

	public ActionToGiveup(AbstractTrainSimulator train, MicroState state, OccupancyConflict conflict) {
		super(train, state);
		this.conflict = conflict;
	}

	@Override
	public int getActionType() {
		return GIVEUP;
	}

	/**
	 * @return the conflict given way to, with the concerned train as the next
	 *         (hindered) train
	 */
	public OccupancyConflict getConflict() {
		if (conflict.getFirstTrain().equals(concernedTrain)) {
			return conflict.getReverse();
		}
		return conflict;
	}

	private OccupancyConflict conflict;
}
