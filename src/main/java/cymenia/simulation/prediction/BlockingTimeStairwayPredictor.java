/*
 * Holds one train's predicted blocking time stairway and searches it against another train's
 * stairway for the first overlapping occupation. The stairway is a copied list of partial route
 * resources, each with a grant and a release time. findImmediateOccupancyConflict walks both
 * stairways in order and skips pairs that an earlier conflict of the other train with this train
 * already holds back. It returns the first overlap as an OccupancyConflict ordered by grant time,
 * after recording pending information in two static maps shared by every instance;
 * containsConflict looks up one of those maps by train and resource.
 */
package cymenia.simulation.prediction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class BlockingTimeStairwayPredictor {

	/**
	 * The train reference is kept as given, while each stairway entry is rebuilt in the same
	 * order, so indexes into this stairway match the source list.
	 */
	public BlockingTimeStairwayPredictor(AbstractTrainSimulator train,
			List<PartialRouteResource> blockingTimeStairway) {
		this.train = train;
		// copy the resources so that later changes to the given stairway do not affect this one
		for (PartialRouteResource resource : blockingTimeStairway) {
			this.blockingTimeStairway.add(PartialRouteResource.create(resource.getPartialRoute(),
							resource.getGrantTime(), resource.getReleaseTime()));
		}
	}

	public final AbstractTrainSimulator getTrain() {
		return train;
	}

	/**
	 * Returns the internal list itself, so a caller's changes to it change this predictor's
	 * stairway.
	 */
	public List<PartialRouteResource> getBlockingTimeStairway() {
		return blockingTimeStairway;
	}

	public List<OccupancyConflict> getProjectedConflicts() {
		return projectedConflicts;
	}

	/**
	 * Appends rather than replaces, so passing the same conflicts twice stores them twice.
	 */
	public void setProjectedConflicts(List<OccupancyConflict> conflicts) {
		this.projectedConflicts.addAll(conflicts);
	}

	/**
	 * Pairs are tried with this train's resources in the outer loop and the other train's in the
	 * inner loop, so the conflict returned is the first in this stairway's order, not necessarily
	 * the earliest in time. Returns null when no pair overlaps or once resourceWithConflict has
	 * been scanned; conflictsForOtherTrain may be null, which disables both skip rules below.
	 */
	public OccupancyConflict findImmediateOccupancyConflict(AbstractTrainSimulator otherTrain,
			List<PartialRouteResource> btsForOtherTrain,
			List<OccupancyConflict> conflictsForOtherTrain,
			IInfrastructureResource resourceWithConflict) {
		// notice if resources grant time are out of order, such as 1, 2, 4,
		// 3, or 1, 2, 3, 1, the conflict can be without sufficient buffer time
		for (int i = 0; i < blockingTimeStairway.size(); i++) {
			PartialRouteResource resource = blockingTimeStairway.get(i);
			for (int j = 0; j < btsForOtherTrain.size(); j++) {
				PartialRouteResource otherResource = btsForOtherTrain.get(j);

				// Check if immediate conflict is possible: an early conflict
				// for other train with the same train can prevent next conflict
				// until grant time of the early conflict
				if (conflictsForOtherTrain != null) {
					// Only this pair is skipped, not the rest of the other train's stairway. For
					// example, if the other train already conflicts with this train at a grant
					// time of 100 s and otherResource is granted at 150 s, the pair is passed
					// over.
					boolean hasEarlyConflictWithTheSameTrain = false;
					for (OccupancyConflict conflict : conflictsForOtherTrain) {
						Time otherTrainConflictTime = conflict.getAttribute(otherTrain).getResourceGrantTime();
						if (conflict.getOtherAttribute(otherTrain).getTrainSimulator().equals(train)
								&& otherTrainConflictTime.compareTo(otherResource.getGrantTime()) < 0) {
							hasEarlyConflictWithTheSameTrain = true;
							break;
						}
					}
					if (hasEarlyConflictWithTheSameTrain) {
						continue;
					}
				}

				// check conflict
				Duration overlapDuration = resource.getOverlapTime(
						otherResource, OverlapType.UNKNOWN);
				// A null overlap means the two occupation intervals do not meet, and an overlap
				// type of NONE is likewise not treated as a conflict.
				if (overlapDuration != null) {
					OverlapType overlapType = resource.getOverlapType(otherResource);
					if (!overlapType.equals(OverlapType.NONE)) {
						// find which train comes first
						boolean isTrainFirst = otherResource.getGrantTime().compareTo(
								resource.getGrantTime()) > 0;

						// Because the comparison above is strict, equal grant times make the other
						// train the first one.
						TrainAttribute trainAttribute = TrainAttribute.getInstance(train, resource);
						TrainAttribute otherTrainAttribute = TrainAttribute.getInstance(otherTrain,
								otherResource);
						OccupancyConflict conflict = OccupancyConflict.createOccupancyConflictState(
								overlapType, isTrainFirst ? trainAttribute : otherTrainAttribute,
								isTrainFirst ? otherTrainAttribute : trainAttribute);
						// The stairways and indexes are swapped along with the attributes, so the
						// "first" arguments always belong to the train granted first.
						savePredictedImmediateConflict(conflict,
								isTrainFirst ? blockingTimeStairway : btsForOtherTrain,
								isTrainFirst ? btsForOtherTrain : blockingTimeStairway, isTrainFirst ? i : j,
								isTrainFirst ? j : i);

						return conflict;
					}
				}

				// check train has important conflict
				if (hasExistingImportantConflict(conflictsForOtherTrain, otherTrain, otherResource)) {
					break;
				}
			}

			// check if resourceWithConflict is processed, for the intersection
			// situation
			if (resourceWithConflict != null && resource.equals(resourceWithConflict)) {
				// The check follows the inner loop, so pairs involving resourceWithConflict itself
				// are still examined before the search stops.
				return null;
			}
		}
		return null;
	}

	/**
	 * Pending information is always saved for the train that comes next; the first train gets a
	 * reversed entry only when the conflict requires dispatching.
	 */
	private void savePredictedImmediateConflict(OccupancyConflict conflict,
			List<PartialRouteResource> blockingTimeStairwayFirst,
			List<PartialRouteResource> blockingTimeStairwayNext, int indexFirst, int indexNext) {
		savePredictedImmediatePending(conflict, conflict.getOverlapingTime(true),
				blockingTimeStairwayNext, indexNext);

		if (conflict.isRequireDispatching()) {
			savePredictedImmediatePending(conflict.getReverse(),
					conflict.getOverlapingTime(false), blockingTimeStairwayFirst, indexFirst);
		}
	}

	/**
	 * durationToNextResource stays null when index is the last entry, and previousEntry stays null
	 * at index 0. Both hindrance entries name the next train of the given conflict, which for a
	 * reversed conflict is the first train.
	 */
	private void savePredictedImmediatePending(OccupancyConflict conflict, Duration overlapDuration,
			List<PartialRouteResource> blockingTimeStairway, int index) {
		// possible pending due to occupied enter stations
		PartialRouteResource resource = blockingTimeStairway.get(index);
		Duration durationToNextResource = null;
		RequestEntry nextEntry = null;
		RequestEntry previousEntry = null;
		// if there is a next resource in the stairway
		if (index < blockingTimeStairway.size() - 1) {
			Route route = resource.getPartialRoute().getRoute();
			if (route.getPartialRoutes().get(route.getPartialRoutes().size() - 1)
					.equals(resource.getPartialRoute())) {
				// Reached only when the resource is the last partial route of its route. For
				// example, a grant at 40 s followed by the next resource's grant at 55 s gives 15
				// s.
				durationToNextResource = blockingTimeStairway.get(index + 1).getGrantTime()
						.getDifference(resource.getGrantTime());
			} else {
				// grant next resource immediately
				durationToNextResource = Duration.fromTotalSecond(0);
			}
			nextEntry = new RequestEntry(conflict.getAttributeNext().getTrainSimulator(),
					blockingTimeStairway.get(index + 1));
		}
		if (index > 0) {
			previousEntry = new RequestEntry(conflict.getAttributeNext().getTrainSimulator(),
					blockingTimeStairway.get(index - 1));
		}
		// An equal conflict key replaces the info stored earlier.
		overlapPendingInfoMap.put(conflict, new OverlapPendingInfo(overlapDuration,
				durationToNextResource, previousEntry, nextEntry));

		// save the conflict for the resource requested by the next train
		RequestEntry entry = new RequestEntry(conflict.getAttributeNext().getTrainSimulator(), conflict
				.getAttributeNext().getResource());
		// The key is the next train with the resource it requests, so a later conflict for the
		// same request overwrites the earlier one.
		requestConflictMap.put(entry, conflict);
	}

	/**
	 * Static, so it answers for conflicts saved by any predictor instance.
	 */
	public static boolean containsConflict(AbstractTrainSimulator train, IInfrastructureResource resource) {
		return requestConflictMap.containsKey(new RequestEntry(train, resource));
	}

	/**
	 * True when a conflict of the other train on otherResource does not involve this train and
	 * either needs dispatching or puts some train other than the other train first.
	 */
	private boolean hasExistingImportantConflict(List<OccupancyConflict> conflictsForOtherTrain,
			AbstractTrainSimulator otherTrain, PartialRouteResource otherResource) {
		if (conflictsForOtherTrain == null) {
			return false;
		}

		for (OccupancyConflict conflict : conflictsForOtherTrain) {
			if (!conflict.getAttribute(otherTrain).getResource().equals(otherResource)) {
				continue;
			}

			// The conflict does not involve this train
			if (conflict.getAttribute(train) == null) {
				// find an existing conflict which requires dispatching or
				// where the other train is not first
				if (conflict.isRequireDispatching()
						|| !conflict.getAttributeFirst().getTrainSimulator().equals(otherTrain)) {
					return true;
				}
			}
		}

		return false;
	}

	public void removeProjectedConflict(Conflict conflict) {
		projectedConflicts.remove(conflict);
	}

	/**
	 * Pending data for one conflict: the overlap, the wait before the following resource is
	 * granted, and the neighbouring requests of the same train. realPendingTime stays null until
	 * it is set.
	 */
	class OverlapPendingInfo {
		OverlapPendingInfo(Duration overlapDuration, Duration durationToGrantNextResource,
				RequestEntry previousEntry, RequestEntry nextEntry) {
			this.overlapTime = overlapDuration;
			this.durationToGrantNextResource = durationToGrantNextResource;
			this.previousPossibleHindrance = previousEntry;
			this.nextPossibleHindrance = nextEntry;
		}

		public final Duration getOverlapTime() {
			return overlapTime;
		}

		public final Duration getDurationToGrantNextResource() {
			return durationToGrantNextResource;
		}

		public final RequestEntry getNextPossibleHindrance() {
			return nextPossibleHindrance;
		}

		public final RequestEntry getPreviousPossibleHindrance() {
			return previousPossibleHindrance;
		}

		public final Duration getRealPendingTime() {
			return realPendingTime;
		}

		public final void setRealPendingTime(Duration realPendingTime) {
			this.realPendingTime = realPendingTime;
		}

		private Duration overlapTime;
		private Duration durationToGrantNextResource;
		private RequestEntry previousPossibleHindrance;
		private RequestEntry nextPossibleHindrance;
		private Duration realPendingTime;
	}

	private AbstractTrainSimulator train;

	/**
	 * Owned copy filled by the constructor; it is independent of the list passed in.
	 */
	private List<PartialRouteResource> blockingTimeStairway = new ArrayList<PartialRouteResource>();
	private List<OccupancyConflict> projectedConflicts = new ArrayList<OccupancyConflict>();
	// shared by all predictors
	private static Map<OccupancyConflict, OverlapPendingInfo> overlapPendingInfoMap = new HashMap<OccupancyConflict, OverlapPendingInfo>();
	private static Map<RequestEntry, OccupancyConflict> requestConflictMap = new HashMap<RequestEntry, OccupancyConflict>();
}
