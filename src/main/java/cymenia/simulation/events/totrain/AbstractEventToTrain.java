package cymenia.simulation.events.totrain;

import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * An event addressed to a train simulator, which is also its source.
 */
public abstract class AbstractEventToTrain extends ScheduledEvent {

	protected AbstractEventToTrain(Time scheduleTime, AbstractTrainSimulator listener) {
		super(scheduleTime, listener);
		this.listener = listener;
	}

	public AbstractTrainSimulator getListener() {
		return this.listener;
	}

	public abstract String getEventString();

	private final AbstractTrainSimulator listener;
}
