package cymenia.dispatching.actions;

import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * The action to let the concerned train occupy the requested resources now.
 */
public class ActionToOccupy extends Action {

	public ActionToOccupy(AbstractTrainSimulator train, MicroState state) {
		super(train, state);
	}

	@Override
	public int getActionType() {
		return OCCUPY;
	}
}
