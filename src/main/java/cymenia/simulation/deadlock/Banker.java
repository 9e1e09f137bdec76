package cymenia.simulation.deadlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureElementAllocation;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Banker's deadlock test of a request. The requested resources are granted
 * tentatively; the state is safe if the involved trains can run to the end of
 * their trips one after the other, each one only when every resource it still
 * needs is free of the trains that have not finished. A finished train has
 * released everything it holds. The test only reads the allocations and the
 * trains, so several tests can run in parallel.
 */
public class Banker implements Callable<DeadlockTestResult> {

	/**
	 * @param request
	 *            the tested request
	 * @param allocationMap
	 *            the current occupation of the elements
	 * @param trains
	 *            the trains involved, the requester included; occupiers outside
	 *            of them are taken to clear on their own
	 * @param time
	 *            time of the test
	 * @return a new deadlock test
	 */
	public static Banker getInstance(RequestResourceEvent request,
			Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap,
			Set<AbstractTrainSimulator> trains, Time time) {
		return new Banker(request, allocationMap, trains, time);
	}

	private Banker(RequestResourceEvent request,
			Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap,
			Set<AbstractTrainSimulator> trains, Time time) {
		this.request = request;
		this.allocationMap = allocationMap;
		this.trains = trains;
		this.time = time;
	}

	@Override
	public DeadlockTestResult call() {
		return testDeadlock();
	}

	public DeadlockTestResult testDeadlock() {
		AbstractTrainSimulator requester = request.getSource();
		List<IInfrastructureResource> requested = request.getRequestedResources();

		Map<AbstractTrainSimulator, List<IInfrastructureResource>> needs = new HashMap<>();
		for (AbstractTrainSimulator train : trains) {
			needs.put(train, new ArrayList<>(train.getMaximumRequiredResources()));
		}
		needs.get(requester).removeAll(requested);

		Set<AbstractTrainSimulator> unfinished = new LinkedHashSet<>(trains);
		boolean progress = true;
		while (progress && !unfinished.isEmpty()) {
			progress = false;
			for (AbstractTrainSimulator train : new ArrayList<>(unfinished)) {
				if (canFinish(train, needs.get(train), unfinished)) {
					unfinished.remove(train);
					progress = true;
				}
			}
		}

		boolean deadlock = !unfinished.isEmpty();
		return new DeadlockTestResult(request, deadlock, deadlock ? null : requested.get(requested.size() - 1));
	}

	/*
	 * True if no unfinished train other than the given one holds a part of the
	 * resources it still needs.
	 */
	private boolean canFinish(AbstractTrainSimulator train, List<IInfrastructureResource> need,
			Set<AbstractTrainSimulator> unfinished) {
		AbstractTrainSimulator requester = request.getSource();
		for (IInfrastructureResource resource : need) {
			for (LinkEdge edge : resource.getPath().getEdges()) {
				if (edge.getLength().getMeter() == 0)
					continue;
				IInfrastructureElementAllocation allocation = allocationMap
						.get(edge.getLink().getInfrastructureElement());
				if (allocation == null)
					continue;
				for (AbstractTrainSimulator occupier : allocation.getOccupiers(edge)) {
					if (!occupier.equals(train) && unfinished.contains(occupier))
						return false;
				}
			}
			// the requested resources are held by the requester
			if (!train.equals(requester) && unfinished.contains(requester)) {
				for (IInfrastructureResource requestedResource : request.getRequestedResources()) {
					if (!resource.getOverlapType(requestedResource).equals(OverlapType.NONE))
						return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "Banker[" + time + ", " + request + "]";
	}

	private final RequestResourceEvent request;
	private final Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap;
	private final Set<AbstractTrainSimulator> trains;
	private final Time time;
}
