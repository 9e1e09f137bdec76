/*
 * Predicts each train's run and derives its blocking time stairway, keeping both per train.
 * updateBlockingTimeStairway first builds a Course from the train's current dynamics over its
 * occupied resources and then over each further group of required resources, and reads grant and
 * release times from that course. Later events change the cached stairway in place: pending
 * requests shift times forward, and released resources drop its leading entries. The active train
 * set stored at the last update is used to find other trains that share a station.
 */
package cymenia.simulation.prediction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.TripElement;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class TrainRunPredictor {
	/**
	 * The returned waiting time is always zero. The active train set is stored by reference for
	 * getPossibleConflictTrains.
	 */
	public Duration updateBlockingTimeStairway(AbstractTrainSimulator train,
			Set<AbstractTrainSimulator> activeTrainSet, Time time) {

		Duration waitingTime = Duration.fromTotalSecond(0);
		Course course = buildCourse(train, time);
		courseMap.put(train, course);

		// build BTW
		List<PartialRouteResource> blockingTimeStairway = buildBlockingTimeStairway(train, course);
		predictedBlockingTime.put(train, blockingTimeStairway);
		
		// memory active train set for resource checking
		this.activeTrainSet = activeTrainSet;

		return waitingTime;
	}
	
	/**
	 * When the event was scheduled before the last update, the pending time is counted only from
	 * that update. For example, an event scheduled at 100 s, a last update at 120 s and a current
	 * time of 150 s give 30 s rather than 50 s.
	 */
	public void updateBlockingTimeStairwayWithPending(RequestResourceEvent event, Time lastUpdatingTime, Time time) {
		AbstractTrainSimulator train = event.getSource();
		List<IInfrastructureResource> requestedResources = event.getRequestedResources();
		
		// delay occupancy request duration
		Duration pendingDuration;
		if (lastUpdatingTime != null && event.getScheduleTime().compareTo(lastUpdatingTime) < 0) {
			pendingDuration = time.getDifference(lastUpdatingTime);
		} else {
			pendingDuration = time.getDifference(event.getScheduleTime());
		}
		
		boolean isFound = false;
		List<PartialRouteResource> blockingTimeStairway = getBlockingTimeStairway(train);
		if (blockingTimeStairway == null) {
			return;
		}
		// Every release time shifts, but grant times shift only from the first requested resource
		// onward. If that resource is not found, only the release times move.
		for (PartialRouteResource resource : blockingTimeStairway) {
			if (!isFound && resource.equals(requestedResources.get(0))) {
				isFound = true;
			}
			if (isFound) {
				resource.setGrantTime(resource.getGrantTime().add(pendingDuration));
			}
			resource.setReleaseTime(resource.getReleaseTime().add(pendingDuration));
		}
	}

	public List<PartialRouteResource> getBlockingTimeStairway(AbstractTrainSimulator train) {
		return predictedBlockingTime.get(train);
	}

	/**
	 * Returns the initial status time of the cached course, or null if the train has never been
	 * updated.
	 */
	public Time getLastUpdateTime(AbstractTrainSimulator train) {
		Course lastCourse = courseMap.get(train);
		if (lastCourse != null) {
			return lastCourse.getInitialStatus().getTime();
		}
		return null;
	}

	/**
	 * The loop keeps the last matching index, so everything up to and including that entry is
	 * removed. For example, A, B, C, D with B released leaves C, D.
	 */
	public void updateBlockingTimeStairwayForReleasedResource(AbstractTrainSimulator train,
			IInfrastructureResource releasedResource) {
		List<PartialRouteResource> blockingTimeStairway = predictedBlockingTime.get(train);
		if (blockingTimeStairway != null) {
			int index = -1;
			for (int i = 0; i < blockingTimeStairway.size(); i++) {
				if (blockingTimeStairway.get(i).equals(releasedResource)) {
					index = i;
				}
			}
			if (index >= 0) {
				blockingTimeStairway.subList(0, index + 1).clear();
			}
		}
	}

	/**
	 * Each other train is added at most once, when it shares at least one involved station.
	 * activeTrainSet is assigned only in updateBlockingTimeStairway.
	 */
	public List<AbstractTrainSimulator> getPossibleConflictTrains(AbstractTrainSimulator train) {
		List<AbstractTrainSimulator> conflictTrains = new ArrayList<AbstractTrainSimulator>();
		
		LinkedHashSet<Station> stations = train.getInvolvedStations();
		for (AbstractTrainSimulator otherTrain : activeTrainSet) {
			if (otherTrain.equals(train)) {
				continue;
			}
			
			LinkedHashSet<Station> otherStations = otherTrain.getInvolvedStations();
			for (Station station : stations) {
				if (otherStations.contains(station)) {
					conflictTrains.add(otherTrain);
					break;
				}
			}
		}
		return conflictTrains;
	}

	/**
	 * Returns the first entry whose partial route is equal, or null when there is no cached
	 * stairway or no match.
	 */
	public PartialRouteResource getPredictedOccupancyResource(AbstractTrainSimulator train,
			PartialRoute paritalRoute) {
		List<PartialRouteResource> btw = getBlockingTimeStairway(train);
		if (btw == null) {
			return null;
		}
		for (PartialRouteResource resource : btw) {
			if (resource.getPartialRoute().equals(paritalRoute)) {
				return resource;
			}
		}
		return null;
	}

	// private methods
	private Course buildCourse(final AbstractTrainSimulator train, final Time time) {
		// The course is built in segments. The first runs from the head over the occupied
		// resources, and each further group of required resources starts a new segment from the
		// dynamics at that group's grant point. The points are joined with a time offset from the
		// given time and the running total length.
		List<DiscretePoint> wholeCoursePoints = new ArrayList<DiscretePoint>();
		TrainDynamics trainHeadStatus;
		// status 0: train has not started yet, so it stands at the start head position
		if (train.getTrain().getStatus() == 0) {
			// Status 0 means the train stands at its start head position at the given time with
			// zero speed; otherwise its current running dynamics are used.
			trainHeadStatus = new TrainDynamics(time,
					train.getTripSection().getStartHeadPosition(), Velocity.fromKilometerPerHour(0));
		} else {
			trainHeadStatus = train.getRunningDynamics();
		}
		double totalMeter = 0;
		LinkPath pathSegment = LinkPath.create();
		int lastArrivedOPIndex = train.getArrivedOPIndex();
		Duration delay = train.getDelay();
		
		// Prediction is based on valid occupied resources
		for (IInfrastructureResource resource : train.getOccupiedResources()) {
			pathSegment.append(resource.getPath());
		}
		// Position may not start from the head of all resources
		LinkPath wholeValidPath = pathSegment.getPartialPath(trainHeadStatus.getHeadPosition());
		
		// The first segment targets the operational point after the last one reached and uses the
		// train's current delay.
		Course courseSegment = Utilities.getCalculator(train.getTrainDefinition(),
				train.getTripSection()).buildCourse(trainHeadStatus, wholeValidPath,
				lastArrivedOPIndex + 1, delay);
		wholeCoursePoints.addAll(courseSegment.getPoints());
		totalMeter = courseSegment.getLength().getMeter();

		for (List<IInfrastructureResource> routeResources : train
				.getMaximumRequiredResourcesInPartialReleasing()) {
			// 1.1 when request is granted: depend on speed and distance
			Length distanceToEnd = train.getDistanceForGrantingResources(routeResources);
			if (distanceToEnd == null) {
				// this is only for the first request, the following segment use distance
				// exactly to headStatus.
				distanceToEnd = train.setDistanceForGrantingResources(routeResources,
						trainHeadStatus, wholeValidPath);
			}
			// The grant point is measured back from the segment end. For example, a 1200 m segment
			// and a 300 m grant distance give the status at 900 m.
			Length distanceInCourseSegment = Length.fromMeter(courseSegment.getLength().getMeter()
					- distanceToEnd.getMeter());
			// status at the point where the requested resources are granted
			TrainDynamics status = courseSegment.getDynamics(distanceInCourseSegment, true);

			// 1.2 obtain requested path
			LinkPath routePath = LinkPath.create();
			for (IInfrastructureResource resource : routeResources) {
				routePath.append(resource.getPath());
				totalMeter += resource.getPath().getLength().getMeter();
			}
			wholeValidPath.append(routePath);

			// The next segment starts at the grant point on the extended path, so it overlaps the
			// tail of the previous segment.
			pathSegment = wholeValidPath.getPartialPath(status.getHeadPosition());

			// 1.3 if pass OP, update delay
			int opIndexBeforeNewRequestPoint = lastArrivedOPIndex;
			// The index advances over consecutive trip elements whose operational point lies at or
			// before the grant point in this segment, within 1e-6 m. It stops at the first one
			// that does not.
			for (int i = lastArrivedOPIndex + 1; i < train.getTripSection().getTripElements()
					.size(); i++) {
				Length opDistance = courseSegment.getPath().findFirstDistance(
						train.getTripSection().getTripElements().get(i).getOperationalPoint());
				if (opDistance != null
						&& opDistance.getMeter() - distanceInCourseSegment.getMeter() <= 1.0e-6) {
					opIndexBeforeNewRequestPoint = i;
				} else {
					break;
				}
			}
			if (lastArrivedOPIndex != opIndexBeforeNewRequestPoint) {
				lastArrivedOPIndex = opIndexBeforeNewRequestPoint;
				// The delay is taken afresh at the last operational point passed, against its
				// scheduled departure.
				delay = getDelay(courseSegment, train.getTripSection().getTripElements()
						.get(lastArrivedOPIndex));
			}

			// 1.4 generate course for new path segment
			courseSegment = Utilities.getCalculator(train.getTrainDefinition(),
					train.getTripSection()).buildCourse(status, pathSegment,
					lastArrivedOPIndex + 1, delay);
			// 1.5 record course
			wholeCoursePoints = Course.appendPointList(wholeCoursePoints, courseSegment,
					status.getTime().getDifference(time), Length.fromMeter(totalMeter));
		}
		// trainHeadStatus becomes the course's initial status, which getLastUpdateTime reads.
		return Course.getInstance(wholeCoursePoints, wholeValidPath, trainHeadStatus);
	}

	private List<PartialRouteResource> buildBlockingTimeStairway(AbstractTrainSimulator train,
			Course course) {
		// The first pass splits the occupied length into headDistanceInOR, the length behind the
		// head, and headDistanceToNextRoute, the length ahead of the head, which stays -1 until
		// the resource holding the head is met. The second pass derives how far the head must
		// travel before the tail clears each resource.
		TrainDynamics status = course.getInitialStatus();
		List<PartialRouteResource> blockingTimeStairway = new ArrayList<PartialRouteResource>();
		double headDistanceInOR = 0;
		double headDistanceToNextRoute = -1;
		Length trainLength = train.getTrainDefinition().getLength();
		Length totalCourseLength = course.getLength();

		for (IInfrastructureResource resource : train.getOccupiedResources()) {
			PartialRoute partialRoute = ((PartialRouteResource) resource).getPartialRoute();
			Length partialRouteLength = partialRoute.getPath().getLength();
			// 0 find head position: the last occupied resource should cover head
			if (partialRoute.getPath().include(status.getHeadPosition())) {
				headDistanceToNextRoute = partialRoute.getPath()
						.getPartialPath(status.getHeadPosition()).getLength().getMeter();
				headDistanceInOR += partialRouteLength.getMeter() - headDistanceToNextRoute;
				continue;
			}

			// 1 find distance in current region: used for find release event
			if (headDistanceToNextRoute >= 0) {
				headDistanceToNextRoute += partialRouteLength.getMeter();
			} else {
				headDistanceInOR += partialRouteLength.getMeter();
			}
		}

		// 2 should include all distances in ORs of the route section if train is shorter than ORs
		double releaseDistanceInMeter = trainLength.getMeter() - headDistanceInOR;

		// releaseDistanceInMeter starts at the train length minus headDistanceInOR. For example, a
		// 200 m train on resources of 300 m and 400 m with its head 150 m into the second gives
		// 200 - 450 = -250. The first resource is then released after 50 m of head travel and the
		// second after 450 m.
		for (IInfrastructureResource resource : train.getOccupiedResources()) {
			PartialRoute partialRoute = ((PartialRouteResource) resource).getPartialRoute();
			Time grantTime = resource.getGrantTime();

			// the grant time of an occupied resource may be vacant
			if (grantTime == null) {
				grantTime = train.getGrantTime(resource);
			}

			releaseDistanceInMeter += partialRoute.getPath().getLength().getMeter();
			// resources the train's tail has already left are skipped
			if (releaseDistanceInMeter > 0) {
				// Distances beyond the course are capped at its length, so a resource released
				// after the predicted run takes the course end time.
				Time releaseTime = course
						.getDynamics(
								releaseDistanceInMeter > totalCourseLength.getMeter() ? totalCourseLength
										: Length.fromMeter(releaseDistanceInMeter), false)
						.getTime();
				blockingTimeStairway.add(PartialRouteResource.create(partialRoute, grantTime, releaseTime));
			}
		}

		// lastRoutePath is null only for the first group, which tells getGrantTime whether to add
		// a dwell.
		LinkPath lastRoutePath = null;
		for (List<IInfrastructureResource> routeResources : train
				.getMaximumRequiredResourcesInPartialReleasing()) {
			// Every resource in a group shares one grant time. headDistanceToNextRoute is the
			// head's distance to the group's start and grows by each resource length in the loop
			// below.
			Time grantTime = getGrantTime(routeResources, lastRoutePath, train, course,
					headDistanceToNextRoute);
			LinkPath routePath = LinkPath.create();
			for (IInfrastructureResource resource : routeResources) {
				PartialRoute partialRoute = ((PartialRouteResource) resource).getPartialRoute();
				releaseDistanceInMeter += partialRoute.getPath().getLength().getMeter();
				headDistanceToNextRoute += partialRoute.getPath().getLength().getMeter();

				Time releaseTime = course
						.getDynamics(
								releaseDistanceInMeter > totalCourseLength.getMeter() ? totalCourseLength
										: Length.fromMeter(releaseDistanceInMeter), false)
						.getTime();
				blockingTimeStairway.add(PartialRouteResource.create(partialRoute, grantTime,
						releaseTime));
				routePath.append(partialRoute.getPath());
			}
			lastRoutePath = routePath;
		}

		return blockingTimeStairway;
	}

	private Time getGrantTime(List<IInfrastructureResource> routeResources, LinkPath lastRoutePath,
			AbstractTrainSimulator train, Course course, double distanceInMeter) {
		Length distance = train.getDistanceForGrantingResources(routeResources);
		
		// if the grant point lies before the course beginning, grant at the course beginning
		double grantMeter = distanceInMeter - distance.getMeter();
		if (grantMeter < 0) {
			grantMeter = 0;
		}
		// leaving the granting point after any dwell there; after a last route, reaching it, as the dwell is added below
		Time grantTime = course.getDynamics(Length.fromMeter(grantMeter), lastRoutePath == null).getTime();
		// A dwell is added only for the first trip element with a nonzero dwell whose operational
		// point lies exactly the grant distance before the end of the previous group, within 1e-6
		// m.
		if (lastRoutePath != null) {
			// find a stop in the last route at the granting point and add its dwell time
			for (int i = 0; i < train.getTripSection().getTripElements().size(); i++) {
				if (!train.getTripSection().getTripElements().get(i).getDwellTimespan().isZero()) {
					Length length = lastRoutePath.findFirstDistance(train.getTripSection()
							.getTripElements().get(i).getOperationalPoint());
					if (length != null && Math.abs(length.getMeter() + distance.getMeter()
							- lastRoutePath.getLength().getMeter()) <= 1.0e-6) {
						grantTime = grantTime.add(train.getTripSection().getTripElements().get(i)
								.getDwellTimespan());
						break;
					}
				} 
			}
		}
		return grantTime;
	}

	private Duration getDelay(Course courseSegment, TripElement tripElement) {
		// The delay is the time at the first occurrence of the operational point in the segment
		// minus its scheduled departure, so a late arrival gives a positive value.
		TrainDynamics status = courseSegment.getDynamicsByFirstObject(
				tripElement.getOperationalPoint(), true);
		return status.getTime().getDifference(tripElement.getDepartureTime());
	}

	/**
	 * Both maps are keyed by train and replaced at each update; the stored stairway lists are the
	 * ones later changed in place.
	 */
	private Map<AbstractTrainSimulator, Course> courseMap = new HashMap<AbstractTrainSimulator, Course>();
	private Map<AbstractTrainSimulator, List<PartialRouteResource>> predictedBlockingTime = new HashMap<AbstractTrainSimulator, List<PartialRouteResource>>();
	
	// This field is updated with each blocking time stairway update
	private Set<AbstractTrainSimulator> activeTrainSet;
	
}
