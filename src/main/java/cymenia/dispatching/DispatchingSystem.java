package cymenia.dispatching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.ActionToGiveup;
import cymenia.dispatching.actions.ActionToOccupy;
import cymenia.dispatching.actions.MicroState;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * The dispatching System class manages dispatching logs and will expose API for
 * dispatching service interface
 */
public class DispatchingSystem {

	protected DispatchingSystem(IDispatchingService dispatchingService) {
		this.dispatchingService = dispatchingService;
	}

	/**
	 * Dispatch requestEvent from all involved trains. At this point, the
	 * dispatching is designed only to resolve occupation conflict.
	 * 
	 * @param requestEvent       The resource request by the selected train.
	 * @param allInvolvedTrains  All involved trains in the track system
	 * @param currentRealityTime Current reality time
	 * @return null if no conflict is found or none actions is possible, other wise
	 *         the action to be taken.
	 */
	public Action dispatch(RequestResourceEvent requestEvent, Set<AbstractTrainSimulator> allInvolvedTrains,
			Time currentRealityTime) {
		List<OccupancyConflict> conflicts = findConflictsWithPossilbeGrantedResources(requestEvent.getSource(),
				allInvolvedTrains);
		if (conflicts.size() > 0) {
			MicroState state = buildState(currentRealityTime);
			List<Action> actions = getPossibleActions(state, conflicts, requestEvent.getSource());
			if (actions.size() > 0) {
				int index = dispatchingService.determineAction(actions);
				logAction(currentRealityTime, actions.get(index));
				return actions.get(index);
			}
		}
		return null;
	}

	/**
	 * Get a list of actions that can be taken based conflicts.
	 * 
	 * @param state context
	 * @param conflicts a list of conflicts that could later affect the train activity
	 *                  plan
	 * @param currentTrain The concerned train
	 * @return a list of actions that can be taken
	 */
	private List<Action> getPossibleActions(MicroState state, List<OccupancyConflict> conflicts,
			AbstractTrainSimulator currentTrain) {
		List<Action> actions = new ArrayList<>();
		actions.add(new ActionToOccupy(currentTrain, state));
		for (OccupancyConflict conflict : conflicts) {
			actions.add(new ActionToGiveup(currentTrain, state, conflict));
		}
		return actions;
	}

	public final void initialize() {
		trainRunPredictor = new TrainRunPredictor();
		dispatchingLogger = DispatchingLogger.getInstance();
		if (dispatchingService != null) {
			dispatchingService.start();
		}
	}

	public final void close() {
		if (dispatchingService != null) {
			dispatchingService.stop();
		}
	}

	public TrainRunPredictor getTrainRunPredictor() {
		return trainRunPredictor;
	}

	public void logAction(Time currentRealityTime, Action action) {
		dispatchingLogger.logAction(action);
	}

	public void logPendingNodesForGrantedRequest(AbstractTrainSimulator train, List<PendingNode> pendingNodes) {
		dispatchingLogger.logPendingNodes(train, pendingNodes);
	}

	/**
	 * @param pendingSeconds Time in seconds that a train had been pending for
	 *                       resolving the conflict on occupancy.
	 */
	public void addPendingInSeconds(double pendingSeconds) {
		this.totalPendingSeconds += pendingSeconds;
	}

	public double getTotalPendingSeconds() {
		return this.totalPendingSeconds;
	}

	/**
	 * Output labels of the reasons of occupancy conflict resolving.
	 */
	public void outputLabels() {
		this.dispatchingLogger.outputLabelsForPendingTime();
	}

	/**
	 * Sorts passedResults by descending pending duration and keeps only those that
	 * do not conflict with the results kept before them.
	 * 
	 * @param passedResults
	 * @param currentRealityTime
	 * @return the trimmed result.
	 */
	public List<DeadlockTestResult> filterAndSortPassedResults(List<DeadlockTestResult> passedResults,
			Time currentRealityTime) {
		TreeMap<Double, List<DeadlockTestResult>> resultMap = new TreeMap<>(Collections.reverseOrder());
		for (DeadlockTestResult result : passedResults) {
			double milliSeconds = result.getRequestEvent().getSource().getCurrentPendingDuration(currentRealityTime)
					.getTotalMilliSecond();
			List<DeadlockTestResult> resultList = resultMap.get(milliSeconds);
			if (resultList == null) {
				resultList = new ArrayList<DeadlockTestResult>();
				resultMap.put(milliSeconds, resultList);
			}
			resultList.add(result);
		}
		List<DeadlockTestResult> finalResults = new ArrayList<>();
		for (Map.Entry<Double, List<DeadlockTestResult>> entry : resultMap.entrySet()) {
			for (DeadlockTestResult result : entry.getValue()) {
				OccupancyConflict conflict = getOccupancyConflict(result, finalResults);
				if (conflict == null) {
					finalResults.add(result);
				} else {
					// As the train should wait when a conflict is found, its state by default will
					// be in the pending state.
					result.getRequestEvent().setProcessingResult(RequestResult.create(currentRealityTime, conflict));
					RequestResult lastResult = result.getRequestEvent().getLastResult();
					if (lastResult != null) {
						Duration pending = currentRealityTime.getDifference(lastResult.getTime());
						addPendingInSeconds(pending.getTotalSecond());
					}
				}
			}
		}
		return finalResults;
	}

	/**
	 * Checks if the occupation time-stairway is required to be updated now.
	 * 
	 * @param train
	 * @param grantedResources
	 * @param currentRealityTime
	 * @return always true
	 */
	public final boolean isUpdateRequired(AbstractTrainSimulator train,
			List<IInfrastructureResource> grantedResources, Time currentRealityTime) {
		Time lastUpdateTime = trainRunPredictor.getLastUpdateTime(train);
		if (lastUpdateTime == null
				|| currentRealityTime.getDifference(lastUpdateTime).getTotalSecond() > MAXPERIOD.getTotalSecond()) {
			return true;
		}

		if (!train.getCurrentPendingDuration(currentRealityTime).isZero()) {
			return true;
		}
		return true;
	}

	/**
	 * Looks for a resource of the tested request that overlaps a resource of one of
	 * the granted results.
	 * 
	 * @param testedResult        a deadlock-test passed results to test.
	 * @param canBeGrantedResults A collection of deadlock-test passed results to be
	 *                            tested against.
	 * @return the first conflict found, null if no conflict is found.
	 */
	protected OccupancyConflict getOccupancyConflict(DeadlockTestResult testedResult,
			List<DeadlockTestResult> canBeGrantedResults) {
		List<IInfrastructureResource> testedResources = getResourcesForMA(testedResult.getRequestEvent(), testedResult);
		for (DeadlockTestResult grantedResult : canBeGrantedResults) {
			List<IInfrastructureResource> grantedResources = getResourcesForMA(grantedResult.getRequestEvent(),
					grantedResult);
			for (IInfrastructureResource grantedResource : grantedResources) {
				for (IInfrastructureResource requestedResource : testedResources) {
					OverlapType overlapType = requestedResource.getOverlapType(grantedResource);
					if (!overlapType.equals(OverlapType.NONE)) {

						AbstractTrainSimulator train = testedResult.getRequestEvent().getSource();
						AbstractTrainSimulator otherTrain = grantedResult.getRequestEvent().getSource();
						TrainAttribute trainAttribute = TrainAttribute.getInstance(train, requestedResource);
						TrainAttribute otherTrainAttribute = TrainAttribute.getInstanceOccupied(otherTrain,
								grantedResource);
						return OccupancyConflict.createOccupancyConflictState(overlapType, otherTrainAttribute,
								trainAttribute);

					}
				}
			}
		}
		return null;
	}

	/*
	 * Get the list of resources if a MA is requested. If a partial MA resources are
	 * requested, this method will extend the resources to contain a whole MA.
	 */
	private List<IInfrastructureResource> getResourcesForMA(RequestResourceEvent requestEvent,
			DeadlockTestResult result) {
		List<IInfrastructureResource> resourcesForMA = requestEvent.getRequestedResources();
		if (result.getLastFeasibleResource() != null
				&& !requestEvent.getRequestedResources().contains(result.getLastFeasibleResource())) {
			resourcesForMA = new ArrayList<>();
			for (IInfrastructureResource resource : requestEvent.getSource().getMaximumRequiredResources()) {
				resourcesForMA.add(resource);
				if (resource.equals(result.getLastFeasibleResource())) {
					break;
				}
			}
		}
		return resourcesForMA;
	}

	/*
	 * Compares the predicted occupancy of the resources the target train is about
	 * to request with the predicted occupancy of the resources required by the
	 * other trains, and returns the occupancy conflicts found.
	 */
	protected List<OccupancyConflict> findConflictsWithPossilbeGrantedResources(AbstractTrainSimulator targetTrain,
			Set<AbstractTrainSimulator> allInvolvedTrains) {
		List<IInfrastructureResource> resources = targetTrain.getMaximumRequiredResourcesInPartialReleasing().iterator()
				.next();
		List<OccupancyConflict> conflicts = new ArrayList<>();
		// True if no partial route resource can be granted currently.
		if (resources == null) {
			return conflicts;
		}

		for (AbstractTrainSimulator otherTrain : allInvolvedTrains) {
			boolean isLaterToOccupy = false;
			if (targetTrain.equals(otherTrain))
				continue;
			for (IInfrastructureResource input : resources) {
				if (isLaterToOccupy) {
					break;
				}
				PartialRouteResource resource = (PartialRouteResource) input;
				PartialRouteResource otherResource;
				Duration overlapTime;
				OverlapType overlapType;
				resource = trainRunPredictor.getPredictedOccupancyResource(
						targetTrain, resource.getPartialRoute());

				for (IInfrastructureResource otherInput : otherTrain.getMaximumRequiredResources()) {
					otherResource = (PartialRouteResource) otherInput;
					otherResource = trainRunPredictor.getPredictedOccupancyResource(otherTrain,
							otherResource.getPartialRoute());
					if (otherResource == null || resource == null) {
						break;
					}
					if (otherResource.getGrantTime().compareTo(resource.getReleaseTime()) > 0) {
						isLaterToOccupy = true;
						break;
					} else {
						overlapTime = resource.getOverlapTime(otherResource, OverlapType.UNKNOWN);
						if (overlapTime != null) {
							overlapType = resource.getOverlapType(otherResource);

							if (!overlapType.equals(OverlapType.NONE)) {
								TrainAttribute trainAttribute = TrainAttribute.getInstance(targetTrain, resource);
								TrainAttribute otherTrainAttribute = TrainAttribute.getInstance(otherTrain,
										otherResource);
								// The train granted earlier comes first in the conflict.
								if (otherTrainAttribute.getResourceGrantTime()
										.compareTo(trainAttribute.getResourceGrantTime()) < 0) {
									conflicts.add(OccupancyConflict.createOccupancyConflictState(overlapType,
											otherTrainAttribute, trainAttribute));

								} else {
									conflicts.add(OccupancyConflict.createOccupancyConflictState(overlapType,
											trainAttribute, otherTrainAttribute));

								}
							}
						}
					}
				}
			}
		}
		return conflicts;
	}

	public MicroState buildState(Time currentRealityTime) {
		MicroState state = MicroState.create(currentRealityTime);
		state.setOccupancy(trainRunPredictor);
		return state;
	}

	/**
	 * If the time-stairway is out of date for more than MAXPERIOD, it must be
	 * updated at the earliest convenience in order to accurately reflect all the
	 * changes in the internal and system state.
	 */
	private Duration MAXPERIOD = Duration.fromTotalSecond(3600); // Update every 1 hour
	protected TrainRunPredictor trainRunPredictor;
	protected DispatchingLogger dispatchingLogger;
	protected IDispatchingService dispatchingService;
	private double totalPendingSeconds = 0.;
}
