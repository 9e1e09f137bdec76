/*
 * A dispatching system with no dispatching service that never chooses an action for any resource
 * request.
 */
package cymenia.dispatching;

import java.util.Set;

import cymenia.dispatching.actions.Action;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Do nothing on dispatching
 */
public class NoneDispatchingSystem extends DispatchingSystem {

	/**
	 * @return NoneDispatchingSystem instance
	 */
	public static NoneDispatchingSystem getInstance() {
		// Each call builds a fresh instance rather than sharing one.
		return new NoneDispatchingSystem();
	}

	/**
	 * Initalize NoneDispatchingSystem instance with null IDispatching service
	 */
	private NoneDispatchingSystem() {
		super(null);
	}

	@Override
	public Action dispatch(RequestResourceEvent requestEvent, Set<AbstractTrainSimulator> allInvolvedTrains,
			Time currentRealityTime) {
		// Returns null for every request, whatever the trains or time, so callers get no action to
		// apply.
		return null;
	}
}
