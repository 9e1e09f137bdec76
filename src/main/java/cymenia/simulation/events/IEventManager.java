package cymenia.simulation.events;

import cymenia.simulation.events.totrain.AbstractEventToTrain;
import cymenia.units.Time;

/**
 * The manager of a simulation run: it hands the raised events to the listeners
 * that process them.
 */
public interface IEventManager {

	/**
	 * Returns the current simulation time.
	 * 
	 * @return current simulation time
	 */
	Time getTime();

	/**
	 * Schedules an event on the train it is addressed to.
	 * 
	 * @param event
	 *            event to a train
	 */
	void raiseEventToTrain(AbstractEventToTrain event);

	/**
	 * Schedules an event on the train that is its source.
	 * 
	 * @param event
	 *            event whose source is a train simulator
	 */
	void raiseSelfEventToTrain(ScheduledEvent event);

	/**
	 * Schedules an event on the infrastructure simulator.
	 * 
	 * @param event
	 *            event to the infrastructure
	 */
	void raiseEventToInfrastructure(ScheduledEvent event);

	/**
	 * Registers a listener that receives every raised event besides its target.
	 * 
	 * @param listener
	 *            external listener
	 */
	void registerExternalListerner(EventListener listener);
}
