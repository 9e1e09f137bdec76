/*
 * Decides which deadlock-tested resource requests are granted at a simulation time, ranking them
 * by a swarm-based score rather than by arrival order. dispatch takes the inherited
 * first-come-first-served answer and scores every request through four helpers that ask the
 * SwarmManager about the requesting train's swarm. It then grants requests from the highest score
 * down unless a request conflicts with one already granted. Each departure from the FCFS answer is
 * recorded in a per-time SIROvsFCFSDecisionLogger.
 */
package cymenia.swarmintelligence.dispatching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.dispatching.FCFSDispatchingSystem;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.infrastructure.IInfrastructureElementAllocation;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.swarmintelligence.Swarm;
import cymenia.swarmintelligence.SwarmManager;
import cymenia.units.Duration;
import cymenia.units.Time;

public class SIRODispatchingSystem extends FCFSDispatchingSystem {

	/**
	 * Returns a new instance of {@code SIRODispatchingSystem}.
	 * 
	 * @return a new instance of {@code SIRODispatchingSystem}.
	 */

	public static SIRODispatchingSystem getInstance(SwarmManager swarmManager) {
		return new SIRODispatchingSystem(swarmManager);
	}

	/**
	 * Shared by all instances; while num_dispo is not below it, dispatch returns the FCFS answer
	 * unchanged, so at 0 every call does.
	 */
	public static int MAX_DISPO = 0;
	/**
	 * Only grows; the limit is checked once per call, so a single call can push it past MAX_DISPO.
	 */
	private int num_dispo = 0;
	private SwarmManager swarmManager;

	/**
	 * Instantiates a new instance of {@code SIRODispatchingSystem}.
	 */

	private SIRODispatchingSystem(SwarmManager swarmManager) {
		this.swarmManager = swarmManager;
	}

	/**
	 * Checks priority of a request in relation to another.
	 * 
	 * @param request1 the request to be tested
	 * @param request2 the request at the head
	 * @return always {@code false}
	 */

	public boolean isPriorityHigher(RequestResourceEvent request1, RequestResourceEvent request2) {
		return false;
	}

	/**
	 * Dispatches all requests in a deadlock test queue.
	 * 
	 * @param passedResults the deadlock test results to be dispatched
	 * @param time          the current simulation time
	 * @return the deadlock test results ready to be allocated, keyed by priority
	 */

	@Override
	public TreeMap<Double, List<DeadlockTestResult>> dispatch(List<DeadlockTestResult> passedResults, Time time) {
		TreeMap<Double, List<DeadlockTestResult>> fcfsResultMap = super.dispatch(passedResults, time);

		// Falls back to plain FCFS once MAX_DISPO decisions deviating from FCFS were made
		if (num_dispo >= MAX_DISPO) {
			return fcfsResultMap;
		}

		List<DeadlockTestResult> fcfsList = new ArrayList<DeadlockTestResult>();
		for (Map.Entry<Double, List<DeadlockTestResult>> entry : fcfsResultMap.entrySet()) {
			fcfsList.addAll(entry.getValue());
		}

		// Reverse order makes iteration visit the highest priority first; equal priorities share
		// one list in passedResults order.
		TreeMap<Double, List<DeadlockTestResult>> allResultMap = new TreeMap<Double, List<DeadlockTestResult>>(
				Collections.reverseOrder());

		for (DeadlockTestResult result : passedResults) {
			double msPending = calculatePendingTime(result, time).getTotalMilliSecond();
			double msDelay = calculateDelays(result, time).getTotalMilliSecond();
			double msFurtherHinderance = predictFurtherHinderanceTime(result, time).getTotalMilliSecond();
			double msOccupancy = predictOccupancyTime(result, time).getTotalMilliSecond();
			// With the weights set below only OCCUPANCY is non-zero, so the priority equals the
			// occupancy term: a train in a swarm of 3 scores 3000, a train in no swarm scores 0.
			double priority = PENDING * msPending + DELAY * msDelay + FUTURE * msFurtherHinderance
					+ OCCUPANCY * msOccupancy;
			List<DeadlockTestResult> resultList = allResultMap.get(priority);
			if (resultList == null) {
				resultList = new ArrayList<>();
				allResultMap.put(priority, resultList);
			}
			resultList.add(result);
		}

		TreeMap<Double, List<DeadlockTestResult>> resultMap = new TreeMap<Double, List<DeadlockTestResult>>(
				Collections.reverseOrder());

		for (Map.Entry<Double, List<DeadlockTestResult>> entry : allResultMap.entrySet()) {
			double priority = entry.getKey();
			for (DeadlockTestResult result : entry.getValue()) {
				// resultMap holds only requests already granted in this pass, all of equal or
				// higher priority, so the lower-priority request is the one that yields.
				OccupancyConflict conflict = getOccupancyConflict(result, resultMap);
				if (conflict == null) {
					List<DeadlockTestResult> resultList = resultMap.get(priority);
					if (resultList == null) {
						resultList = new ArrayList<DeadlockTestResult>();
						resultMap.put(priority, resultList);
					}
					resultList.add(result);

					// Granted here but not by FCFS: a deviation, logged and counted toward
					// MAX_DISPO.
					if (!fcfsList.contains(result)) {

						SIROvsFCFSDecisionLogger logger = getOrCreateLogger(time);

						Swarm swarm = swarmManager.getSwarm(result.getRequestEvent().getSource(), time);

						logger.addSIROWinner(result.getRequestEvent(), swarm);

						num_dispo++;
					}

				} else {
					// Rejected requests carry their conflict as processing result and stay out of
					// the returned map.
					result.getRequestEvent().setProcessingResult(RequestResult.create(time, conflict));
					// An FCFS grant lost to higher-priority requests, so it is logged.
					if (fcfsList.contains(result)) {
						SIROvsFCFSDecisionLogger logger = getOrCreateLogger(time);

						Swarm swarm = swarmManager.getSwarm(result.getRequestEvent().getSource(), time);

						logger.addFCFSWinner(result.getRequestEvent(), swarm);
					}
				}
			}
		}
		return resultMap;
	}

	public Map<Time, SIROvsFCFSDecisionLogger> getSIROvsFCFSTimeline() {
		// Read-only view ordered by time; the loggers inside are the live ones.
		return Collections.unmodifiableMap(timelineSIROvsFCFS);
	}

	private SIROvsFCFSDecisionLogger getOrCreateLogger(Time time) {
		SIROvsFCFSDecisionLogger logger = timelineSIROvsFCFS.get(time);
		if (logger == null) {
			logger = new SIROvsFCFSDecisionLogger(time);
			timelineSIROvsFCFS.put(time, logger);
		}
		return logger;
	}

	/**
	 * Scans the train's partial routes and returns on the first link edge held by another train:
	 * 1000 ms per train in that occupier's swarm, or 1000 ms if it has none, so a swarm of 4 gives
	 * 4000 ms; with no such edge the result is 0.
	 */
	private Duration predictFurtherHinderanceTime(DeadlockTestResult result, Time time) {
		int countRoute = 0;
		AbstractTrainSimulator train = result.getRequestEvent().getSource();
		for (IInfrastructureResource resource : train.getMaximumRequiredResources()) {

			if (resource instanceof PartialRouteResource) {
				PartialRoute partialRoute = ((PartialRouteResource) resource).getPartialRoute();
				if (!(partialRoute.getEnd() instanceof RouteReleasingPoint))
					countRoute++;
				for (LinkEdge edge : resource.getPath().getLinkEdges()) {
					IInfrastructureElementAllocation allocation = swarmManager
							.getInfrastructureElementAllocation(edge.getLink().getInfrastructureElement());

					if (allocation != null) {
						for (AbstractTrainSimulator occupier : allocation.getOccupiers(edge)) {
							if (!occupier.equals(train)) {
								Swarm swarm = swarmManager.getSwarm(occupier, time);
								// an occupier outside every swarm counts as a swarm of its own
								return Duration.fromTotalMilliSecond((swarm != null ? swarm.getTrains().size() : 1) * 1000);
							}
						}
					}
				}

				// Only routes not ending at a route releasing point are counted, and the check
				// follows the edge scan, so the route reaching DEPTH + 1 is still inspected.
				if (countRoute >= SwarmManager.DEPTH + 1)
					break;
			}

		}
		return Duration.fromTotalMilliSecond(0.0);
	}

	/**
	 * 1000 ms per train in the requester's swarm; unlike the hinderance estimate, a train in no
	 * swarm scores 0 here.
	 */
	private Duration predictOccupancyTime(DeadlockTestResult result, Time time) {
		Swarm swarm = swarmManager.getSwarm(result.getRequestEvent().getSource(), time);
		if (swarm != null) {
			return Duration.fromTotalMilliSecond(swarm.getTrains().size() * 1000);
		}

		return Duration.fromTotalMilliSecond(0.0);
	}

	/**
	 * Sums swarm members' delays, skipping nulls; without a swarm, the requester's own delay, or 0
	 * if null.
	 */
	private Duration calculateDelays(DeadlockTestResult result, Time time) {
		Swarm swarm = swarmManager.getSwarm(result.getRequestEvent().getSource(), time);
		double milliSeconds = 0;
		if (swarm != null) {
			for (AbstractTrainSimulator train : swarm.getTrains()) {
				Duration delay = train.getDelay();
				if (delay != null)
					milliSeconds += delay.getTotalMilliSecond();
			}
		} else {

			Duration delay = result.getRequestEvent().getSource().getDelay();
			if (delay != null)
				return delay;
		}
		return Duration.fromTotalMilliSecond(milliSeconds);

	}

	/**
	 * Sums each swarm member's pending duration at time; without a swarm, the requester's own.
	 */
	private Duration calculatePendingTime(DeadlockTestResult result, Time time) {
		Swarm swarm = swarmManager.getSwarm(result.getRequestEvent().getSource(), time);
		double milliSeconds = 0;
		if (swarm != null) {
			for (AbstractTrainSimulator train : swarm.getTrains()) {
				milliSeconds += train.getCurrentPendingDuration(time).getTotalMilliSecond();
			}
			return Duration.fromTotalMilliSecond(milliSeconds);
		} else {
			return result.getRequestEvent().getSource().getCurrentPendingDuration(time);
		}

	}

	private TreeMap<Time, SIROvsFCFSDecisionLogger> timelineSIROvsFCFS = new TreeMap<Time, SIROvsFCFSDecisionLogger>();
	/**
	 * Weights of the four priority terms; the three zero-weighted helpers still run but do not
	 * change the ranking.
	 */
	private double DELAY = 0;
	private double PENDING = 0;
	private double FUTURE = 0;
	private double OCCUPANCY = 1;

}
