package cymenia.simulation.deadlock;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;

/**
 * The result of a deadlock test of a request.
 */
public class DeadlockTestResult {

	DeadlockTestResult(RequestResourceEvent requestEvent, boolean deadlock,
			IInfrastructureResource lastFeasibleResource) {
		this.requestEvent = requestEvent;
		this.deadlock = deadlock;
		this.lastFeasibleResource = lastFeasibleResource;
	}

	public RequestResourceEvent getRequestEvent() {
		return requestEvent;
	}

	/**
	 * @return true if granting the request could lead to a deadlock
	 */
	public boolean isDeadlock() {
		return deadlock;
	}

	/**
	 * @return the last resource up to which the request may be granted, null if
	 *         it is a deadlock
	 */
	public IInfrastructureResource getLastFeasibleResource() {
		return lastFeasibleResource;
	}

	private final RequestResourceEvent requestEvent;
	private final boolean deadlock;
	private final IInfrastructureResource lastFeasibleResource;
}
