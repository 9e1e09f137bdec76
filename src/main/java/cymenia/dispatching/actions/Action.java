package cymenia.dispatching.actions;

import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * This class handles structed data about one feasible action to be selected or
 * declined by dispatcher. Note that there would be no actual action taking by
 * floowing a feasible action, but is just a decision.
 *
 */
public abstract class Action {

	public Action(AbstractTrainSimulator train, MicroState state) {
		this.concernedTrain = train;
		this.state = state;
	}


	public MicroState getState() {
		return state;
	}

	public abstract int getActionType();

	public AbstractTrainSimulator getConcernedTrain() {
		return this.concernedTrain;
	}

	// Actions
	public static final int OCCUPY = 0;
	public static final int GIVEUP = 1;
	public static final int ALTERNATIVEROUTE = 2;

	protected AbstractTrainSimulator concernedTrain;
	protected MicroState state;
}
