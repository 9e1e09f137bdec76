package cymenia.dispatching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * First come, first served: of the requests that can be granted at the same
 * time, the one pending longest wins, and no request gives up.
 */
public class FCFSDispatchingSystem extends DispatchingSystem {

	/**
	 * Initializes the dispatching system without dispatching service.
	 */
	protected FCFSDispatchingSystem() {
		super(null);
	}

	@Override
	public Action dispatch(RequestResourceEvent requestEvent, Set<AbstractTrainSimulator> allInvolvedTrains,
			Time currentRealityTime) {
		return null;
	}

	/**
	 * Keeps the passed results that do not conflict with results of trains pending
	 * longer; the others are marked as pending on the conflict.
	 * 
	 * @param passedResults the deadlock test results to be dispatched
	 * @param time          the current simulation time
	 * @return the results to be granted, keyed by pending duration in
	 *         milliseconds, longest first
	 */
	public TreeMap<Double, List<DeadlockTestResult>> dispatch(List<DeadlockTestResult> passedResults, Time time) {
		TreeMap<Double, List<DeadlockTestResult>> resultMap = new TreeMap<>(Collections.reverseOrder());
		for (DeadlockTestResult result : super.filterAndSortPassedResults(passedResults, time)) {
			double milliSeconds = result.getRequestEvent().getSource().getCurrentPendingDuration(time)
					.getTotalMilliSecond();
			resultMap.computeIfAbsent(milliSeconds, key -> new ArrayList<>()).add(result);
		}
		return resultMap;
	}

	/**
	 * Orders the passed results through {@link #dispatch(List, Time)}.
	 */
	@Override
	public List<DeadlockTestResult> filterAndSortPassedResults(List<DeadlockTestResult> passedResults,
			Time currentRealityTime) {
		List<DeadlockTestResult> results = new ArrayList<>();
		for (List<DeadlockTestResult> list : dispatch(passedResults, currentRealityTime).values()) {
			results.addAll(list);
		}
		return results;
	}

	/**
	 * Looks for a resource of the tested result that overlaps a resource of one of
	 * the kept results.
	 * 
	 * @return the first conflict found, null if no conflict is found.
	 */
	protected OccupancyConflict getOccupancyConflict(DeadlockTestResult result,
			TreeMap<Double, List<DeadlockTestResult>> keptResults) {
		List<DeadlockTestResult> results = new ArrayList<>();
		for (List<DeadlockTestResult> list : keptResults.values()) {
			results.addAll(list);
		}
		return getOccupancyConflict(result, results);
	}
}
