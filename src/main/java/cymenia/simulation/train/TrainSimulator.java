/*
 * Drives one train through its trip by reacting to scheduled events. Start and departure events,
 * and request points, ask the infrastructure for the next route. Each granted movement authority
 * is turned, by simulateInCurrentMA, into future arrival, request-point and release events along
 * the computed course. A granted route's partial routes are recorded in blockingTimeStairWay in
 * grant order. Index fields track progress: last granted route, last released partial route,
 * arrived and departed operational point. Global partial-route indices, counted across all routes
 * in order, must match the stair positions, because release, occupancy and involved-station
 * lookups all rely on that alignment.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.ArriveOperationalPointEvent;
import cymenia.simulation.events.totrain.ArriveRequestPointEvent;
import cymenia.simulation.events.totrain.DepartureOperationalPointEvent;
import cymenia.simulation.events.totrain.LeavePartialRouteEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.events.totrain.UpdateLocationEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class TrainSimulator extends AbstractTrainSimulator {
	/**
	 * Routes of the trip in travel order; positions 0..indexOfLastGrantedRoute are granted, the
	 * rest are still to be requested.
	 */
	private List<Route> routes;
	/**
	 * Key k holds the stations on partial routes k onward (global index), so key released+1 gives
	 * the stations still ahead of the train.
	 */
	private HashMap<Integer, LinkedHashSet<Station>> involvedStationMap = new HashMap<>();
	/**
	 * Same keying as involvedStationMap, but holding every non-Track element on those partial
	 * routes.
	 */
	private HashMap<Integer, LinkedHashSet<InfrastructureElement>> involvedJunctionMap = new HashMap<>();
	/**
	 * -1 until the first grant; advanced only in grantRequestedMA when a route's last partial
	 * route is granted.
	 */
	private int indexOfLastGrantedRoute = -1;
	/**
	 * Global index of the last released partial route; -1 means none, and each release moves it up
	 * by exactly one.
	 */
	private int releasedPartialRouteIndex = -1;
	/**
	 * Time of the oldest unanswered route request, or null when no request is pending; cleared
	 * when a route completes its grant.
	 */
	private Time lastPendingRequestTime = null;

	/**
	 * Resets the train's status to 0 so the first movement authority grant runs the one-time
	 * start-up branch.
	 */
	public static TrainSimulator getInstance(IEventManager eventManager, TripSection tripSection,
			SimpleTrain train,
			List<Route> routes) {
		train.setStatus(0);
		return new TrainSimulator(eventManager, tripSection, train, routes);
	}

	private TrainSimulator(IEventManager eventManager, TripSection tripSection,
			SimpleTrain train,
			List<Route> routes) {
		super(eventManager, tripSection, train);
		this.routes = routes;
		// Both maps are built once from the full route list, so a later change to routes would not
		// be reflected in them.
		initialInvolvedStations();
		initialInvolvedJunctions();
	}

	public List<Route> getRoutes() {
		return routes;
	}

	@Override
	protected boolean isInterestedOnEvent(ScheduledEvent event) {
		return true;
	}

	@Override
	public Duration getDelay() {
		// No operational point has been reached yet, so there is no delay to report.
		if (arrivedOPIndex < 0) {
			return null;
		}
		// While the train has departed its last reached point the departure deviation is current;
		// otherwise it is still standing or arriving, so the arrival deviation is used.
		if (departuredOPIndex == arrivedOPIndex) {
			return departureDeviations[departuredOPIndex];
		}
		return arriveDeviations[arrivedOPIndex];
	}

	@Override
	public TrainDynamics getRunningDynamics() {
		return locator.getDynamics();
	}

	@Override
	public int getArrivedOPIndex() {
		return arrivedOPIndex;
	}

	@Override
	public Duration getCurrentPendingDuration(Time time) {
		// Measures how long the current route request has waited; for example, a request at
		// 10:00:00 queried at 10:00:45 gives 45 s, and no pending request gives zero.
		if (lastPendingRequestTime != null) {
			return time.getDifference(lastPendingRequestTime);
		}
		return Duration.fromTotalMilliSecond(0);
	}

	@Override
	protected void onMovementAuthorityGrantedEvent(MovementAuthorityGrantedEvent event) {
		// Status 0 marks the first grant: the locator is started at the grant time and the train
		// switches to running (status 1).
		if (getTrain().getStatus() == 0) {
			boolean isStarted = locator.initialize(event.getScheduleTime());
			if (!isStarted) {
				// Terminates at the trip's start time when the locator cannot start, but the
				// status and times below are still set.
				eventManager.raiseSelfEventToTrain(TrainTerminateEvent.create(getTripSection().getStartTime(), this));
			}
			getTrain().setStatus(1);
			activeTime = event.getScheduleTime();
			arrivedOPIndex = -1;
			// Initial deviation is the grant time against the first element's scheduled arrival;
			// the first arrival event recomputes it once arrivedOPIndex becomes 0.
			arriveDeviations[0] = event.getScheduleTime()
					.getDifference(getTripSection().getTripElements().get(0).getArriverTime());
		}
		// Runs on every grant, not only the first, so each extended authority reschedules
		// arrivals, requests and releases.
		simulateInCurrentMA();

	}

	@Override
	protected void onTrainStartEvent(TrainStartEvent event) {
		// The first request covers route 0, plus route 1 when route 0 does not contain the first
		// trip operational point, so the first stop is inside the initial authority.
		List<Route> routes = new ArrayList<>();
		routes.add(this.routes.get(0));
		if (this.routes.size() > 1) {
			InfrastructureObject firstOP = getTripSection().getTripElements().get(0)
					.getOperationalPoint();
			if (!this.routes.get(0).getPath().include(firstOP)) {
				routes.add(this.routes.get(1));
			}
		}
		Time startTime = Time.getInstance(event.getScheduleTime());
		if (disturbanceMap != null) {
			Map<Integer, Disturbance> disturbancesForEntryDelay = disturbanceMap.get(DisturbanceType.ENTRY_DELAY);
			if (disturbancesForEntryDelay != null) {
				// Entry-delay disturbances are keyed by the next operational point index and only
				// shift the request time; the pending time stays the undelayed start.
				Disturbance disturbance = disturbancesForEntryDelay.get(arrivedOPIndex + 1);
				if (disturbance != null) {
					startTime = startTime.add(disturbance.getDuration());
				}
			}
		}

		eventManager.raiseEventToInfrastructure(RequestResourceEvent.createRouteRequest(startTime, routes, this));
		lastPendingRequestTime = event.getScheduleTime();
	}

	@Override
	protected void onTrainTerminateEvent(TrainTerminateEvent event) {
		// Global partial-route counter; every partial route beyond the last released one is
		// released, including those of routes never granted.
		int index = 0;
		for (Route route : routes) {
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				if (index > releasedPartialRouteIndex) {
					eventManager.raiseEventToInfrastructure(ReleaseResourceEvent
							.create(event.getScheduleTime(), PartialRouteResource.create(partialRoute), this));
					lastPendingRequestTime = event.getScheduleTime();
				}
				index++;
			}
		}

		getTrain().setStatus(3);
		terminateTime = event.getScheduleTime();
		// Pending events are cleared before forwarding the termination, so nothing scheduled for
		// this train fires afterwards.
		clearAllEvents();
		eventManager.raiseEventToInfrastructure(event);
	}

	@Override
	protected void onArriveOperationalPointEvent(ArriveOperationalPointEvent event) {
		Time scheduleTime = event.getScheduleTime();

		// Arrival events come in trip order, so the index moves by one; arrival deviation is
		// actual time minus scheduled arrival.
		arrivedOPIndex++;

		arriveDeviations[arrivedOPIndex] = event.getScheduleTime()
				.getDifference(getTripSection().getTripElements().get(arrivedOPIndex).getArriverTime());

		// Reach the final destination.
		if (arrivedOPIndex >= getTripSection().getTripElements().size() - 1) {
			// At the last trip element the departure deviation copies the arrival deviation, so
			// getDelay keeps reporting the final delay after termination.
			departureDeviations[arrivedOPIndex] = Duration
					.fromTotalMilliSecond(arriveDeviations[arrivedOPIndex].getTotalMilliSecond());
			eventManager.raiseSelfEventToTrain(TrainTerminateEvent.create(scheduleTime, this));
			return;
		}

		// For a stop with dwell the departure is pushed back by the disturbed dwell time, and a
		// zero-speed location update at that time holds the train standing until then.
		if (!getTripSection().getTripElements().get(arrivedOPIndex).getDwellTimespan().isZero()) {
			scheduleTime = scheduleTime
					.add(DisturbanceGenerator.getDwellTimeWithDisturbances(arrivedOPIndex, getTripSection(), disturbanceMap));
			eventManager.raiseEventToTrain(UpdateLocationEvent.create(
					new TrainDynamics(scheduleTime, getRunningDynamics().getHeadPosition(), Velocity.fromKilometerPerHour(0)),
					this));
		}

		if (getTrain().getNumber().equals(traceNumber)) {
			System.out.println(arrivedOPIndex + ": " + arriveDeviations[arrivedOPIndex]);
		}

		// Without a dwell, departure is raised at the arrival time itself.
		eventManager
				.raiseEventToTrain(DepartureOperationalPointEvent.create(scheduleTime, event.getOperationalPoint(), this));

	}

	@Override
	protected void onDepartureOperationalPointEvent(DepartureOperationalPointEvent event) {
		// Departure always refers to the operational point most recently arrived at.
		departuredOPIndex = arrivedOPIndex;

		departureDeviations[departuredOPIndex] = event.getScheduleTime()
				.getDifference(getTripSection().getTripElements().get(departuredOPIndex).getDepartureTime());

		// A request is made here only when routes remain ungranted, the train is not at its final
		// point, and this was a dwell stop; pass-through points are covered by request points in
		// scheduleRequestEvents.
		if (indexOfLastGrantedRoute + 1 < routes.size()
				&& arrivedOPIndex < getTripSection().getTripElements().size() - 1) {
			if (!getTripSection().getTripElements().get(departuredOPIndex).getDwellTimespan().isZero()) {
				// Next Route
				Route route = routes.get(indexOfLastGrantedRoute);
				// When the current route still contains a later dwell stop the request waits for
				// the departure from that stop, matching the same check in scheduleRequestEvents.
				if (isIncludeDwelledStop(route.getPath(), departuredOPIndex + 1)) {
					return;
				}
				RequestResourceEvent requestEvent = RequestResourceEvent
						.createRouteRequest(event.getScheduleTime(), routes.get(indexOfLastGrantedRoute + 1), this);
				eventManager.raiseEventToInfrastructure(requestEvent);
				lastPendingRequestTime = event.getScheduleTime();

			}
		}
	}

	@Override
	protected void onLeavePartialRouteEvent(LeavePartialRouteEvent event) {
		// Forwards the partial route to the infrastructure for release at the time the leave event
		// was scheduled for.
		eventManager.raiseEventToInfrastructure(
				ReleaseResourceEvent.create(event.getScheduleTime(), event.getReleasingResource(), this));
	}

	@Override
	protected void onArriveRequestPointEvent(ArriveRequestPointEvent event) {
		// A request point without a following route leaves nothing to request.
		if (event.getNextRoute() != null) {
			RequestResourceEvent requestEvent = RequestResourceEvent.createRouteRequest(event.getScheduleTime(),
					event.getNextRoute(), this);
			eventManager.raiseEventToInfrastructure(requestEvent);
			if (getTrain().getNumber().equals(traceNumber)) {
				System.out.println(requestEvent);
			}
			lastPendingRequestTime = event.getScheduleTime();
		}
	}

	/**
	 * True when any trip element from startIndex on has a non-zero dwell and its operational point
	 * lies on the given path.
	 */
	private boolean isIncludeDwelledStop(LinkPath path, int startIndex) {
		for (int i = startIndex; i < getTripSection().getTripElements().size(); i++) {
			InfrastructureObject nextOP = getTripSection().getTripElements().get(i)
					.getOperationalPoint();
			if (!getTripSection().getTripElements().get(i).getDwellTimespan().isZero()) {
				if (path.include(nextOP)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public LinkedHashSet<IInfrastructureResource> getOccupiedResources() {
		LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<>();
		int partialRouteIndex = 0;
		// Walks granted routes with a running global partial-route index; for example, with routes
		// of 2 and 3 partial routes both granted and index 2 released, stair entries 3 and 4 are
		// returned.
		for (int i = 0; i <= indexOfLastGrantedRoute; i++) {
			Route route = routes.get(i);
			for (int j = 0; j < route.getPartialRoutes().size(); j++) {
				if (partialRouteIndex + j > releasedPartialRouteIndex) {
					resources.add(blockingTimeStairWay.get(partialRouteIndex + j));
				}
			}
			partialRouteIndex += route.getPartialRoutes().size();
		}
		return resources;
	}

	@Override
	public LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources() {
		LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<>();
		// Every partial route of every ungranted route, as fresh resources without grant times.
		for (int i = indexOfLastGrantedRoute + 1; i < routes.size(); i++) {
			Route route = routes.get(i);
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				resources.add(PartialRouteResource.create(partialRoute));
			}
		}
		return resources;
	}

	@Override
	public LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing() {
		LinkedHashSet<List<IInfrastructureResource>> resources = new LinkedHashSet<>();
		// Same resources as getMaximumRequiredResources, but grouped per route in one list each.
		for (int i = indexOfLastGrantedRoute + 1; i < routes.size(); i++) {
			Route route = routes.get(i);
			List<IInfrastructureResource> routeResources = new ArrayList<>();
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				routeResources.add(PartialRouteResource.create(partialRoute));
			}
			resources.add(routeResources);
		}
		return resources;
	}

	@Override
	public boolean isListening() {
		return getTrain().getStatus() != 3;
	}

	@Override
	public void grantRequestedMA(MovementAuthority ma, IInfrastructureResource lastGrantedResource) {
		// Dynamics are advanced to the grant time before the new authority replaces the old one.
		getTrain().wakeUp();
		locator.updateTrainDynamicsByTime(ma.getLastGrantTime());

		PartialRoute lastGrantedPartialRoute = ((PartialRouteResource) lastGrantedResource).getPartialRoute();
		int startRouteIdx = indexOfLastGrantedRoute + 1;
		// Appends stair entries route by route from the first ungranted one, stamping the grant
		// time, until the route whose last partial route is the last granted resource; one grant
		// can thus cover several routes, for example the two-route start request.
		for (int i = startRouteIdx; i < routes.size(); i++) {
			for (PartialRoute paritalRoute : routes.get(i).getPartialRoutes()) {
				PartialRouteResource resource = PartialRouteResource.create(paritalRoute);
				resource.setGrantTime(ma.getLastGrantTime());
				blockingTimeStairWay.add(resource);
			}
			PartialRoute lastPartialRoute = routes.get(i).getPartialRoutes()
					.get(routes.get(i).getPartialRoutes().size() - 1);
			if (lastPartialRoute.equals(lastGrantedPartialRoute)) {
				indexOfLastGrantedRoute = i;
				lastPendingRequestTime = null;
				break;
			}
		}

		// The new authority is stored only after the stair is extended; the MA grant event then
		// simulates in it.
		this.ma = ma;
	}

	@Override
	public void releasePartialRoute(ReleaseResourceEvent event) {
		// Releases must arrive in partial-route order, because the stair entry is found by
		// incrementing the index rather than by matching the resource.
		ma.discardPath(event.getResource().getPath());
		releasedPartialRouteIndex++;
		blockingTimeStairWay.get(releasedPartialRouteIndex).setReleaseTime(event.getScheduleTime());
	}

	@Override
	public LinkedHashSet<Station> getInvolvedStations() {
		// Key released+1 holds stations still ahead; after the last partial route is released no
		// key exists and an empty set is returned.
		LinkedHashSet<Station> stations = involvedStationMap.get(releasedPartialRouteIndex + 1);
		if (stations == null) {
			stations = new LinkedHashSet<>();
		}
		return stations;
	}

	@Override
	public LinkedHashSet<InfrastructureElement> getInvolvedJunctions() {
		LinkedHashSet<InfrastructureElement> junctions = involvedJunctionMap.get(releasedPartialRouteIndex + 1);
		if (junctions == null) {
			junctions = new LinkedHashSet<>();
		}
		return junctions;
	}

	@Override
	public LinkPath getFullPath() {
		// Route 0 is trimmed to start at the trip's start head position; later routes are appended
		// whole.
		LinkPath path = LinkPath.create();
		for (int i = 0; i < routes.size(); i++) {
			if (i == 0) {
				path.append(routes.get(0).getPath().getPartialPath(getTripSection().getStartHeadPosition()));
			} else {
				path.append(routes.get(i).getPath());
			}
		}
		return path;
	}

	private void initialInvolvedStations() {
		int index = 0;
		for (Route route : routes) {
			// Each partial route adds its stations to its own key and to all lower keys; for
			// example, P0 on station A and P1 on station B give key 0 = {A, B} and key 1 = {B}.
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				involvedStationMap.put(index, new LinkedHashSet<>());
				for (LinkEdge edge : partialRoute.getPath().getEdges()) {
					Station station = edge.getLink().getInfrastructureElement().getStation();
					for (int i = 0; i <= index; i++) {
						involvedStationMap.get(i).add(station);
					}
				}
				index++;
			}
		}
	}

	private void initialInvolvedJunctions() {
		int index = 0;
		for (Route route : routes) {
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				involvedJunctionMap.put(index, new LinkedHashSet<>());
				for (LinkEdge edge : partialRoute.getPath().getEdges()) {
					// Only elements that are not Track are collected, into the same cumulative
					// keys as the station map.
					if (!(edge.getLink().getInfrastructureElement() instanceof Track)) {
						for (int i = 0; i <= index; i++) {
							involvedJunctionMap.get(i).add(edge.getLink().getInfrastructureElement());
						}
					}
				}
				index++;
			}
		}
	}

	private void simulateInCurrentMA() {
		TrainDynamics status = locator.getDynamics();
		// Head distance is measured from the start of the movement authority; operational point
		// keys use the same origin, so subtracting gives distances ahead of the head.
		Length headDistance = ma.findFirstDistance(status.getHeadPosition(), null);

		// Find the remaining operational points of the trip
		// which are located in the current movement authority.
		TreeMap<Length, Set<InfrastructureObject>> opMap = findOperationalPoints(headDistance);

		int nextArrivedOPIndex = arrivedOPIndex + 1;
		// The course starts from the current dynamics and uses the last departure deviation, or
		// null before any departure.
		Course course = locator.calculateCourse(status, ma, nextArrivedOPIndex,
				departuredOPIndex >= 0 ? departureDeviations[departuredOPIndex] : null);
		
		double totalRoutesMeter = 0;
		// Total length of all granted routes, passed to the locator with the new course.
		for (int i =0; i <= indexOfLastGrantedRoute; i++) {
			totalRoutesMeter += routes.get(i).getPath().getLength().getMeter();
		}
		locator.updateCourse(course, headDistance, Length.fromMeter(totalRoutesMeter));
		InfrastructureObject nextOP = getTripSection().getTripElements().get(nextArrivedOPIndex)
				.getOperationalPoint();

		// TreeMap iterates by ascending distance, so location updates and arrivals are raised in
		// travel order.
		for (Map.Entry<Length, Set<InfrastructureObject>> entry : opMap.entrySet()) {
			Set<InfrastructureObject> operationalPoints = entry.getValue();

			Length validDistance = Length.fromMeter(entry.getKey().getMeter() - headDistance.getMeter());
			// Points more than 1e-6 m behind the head are skipped; tiny negative values from
			// rounding still count as reached.
			if (validDistance.getMeter() < -1e-6) {
				continue;
			}
			TrainDynamics targetStatus = course.getDynamics(validDistance, false);

			// Raise event: update the location at the operational points
			eventManager.raiseEventToTrain(UpdateLocationEvent.create(targetStatus, this));

			// Raise event: arrive at the next operational point of the trip.
			for (InfrastructureObject object : operationalPoints) {
				// Only the expected next operational point raises an arrival, and the expectation
				// then advances, so several points at one distance are matched in trip order.
				if (object instanceof IOperationalPoint && object.equals(nextOP)) {
					eventManager.raiseEventToTrain(ArriveOperationalPointEvent.create(targetStatus.getTime(),
							(IOperationalPoint) object, this));

					// The expected index stops at the last trip element, so it never goes past the
					// end of the list.
					if (nextArrivedOPIndex < getTripSection().getTripElements().size() - 1) {
						nextArrivedOPIndex++;
						nextOP = getTripSection().getTripElements().get(nextArrivedOPIndex)
								.getOperationalPoint();
					}
				}
			}
		}

		// Requests are scheduled before releases, after all arrivals for this authority.
		scheduleRequestEvents(course);
		scheduleReleaseEvents(course, headDistance);

	}

	private void scheduleReleaseEvents(Course course, Length headDistance) {
		int partialRouteIndex = 0;
		double currentReleaseMeter = 0;
		// Walks granted partial routes with a global index; currentReleaseMeter carries forward so
		// each search starts where the previous release was found.
		for (int i = 0; i <= indexOfLastGrantedRoute; i++) {
			Route route = routes.get(i);
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				if (partialRouteIndex > releasedPartialRouteIndex) {
					// Head position for releasing is taken from the partial route's end and the
					// train length; null means it cannot be placed in the authority and the
					// partial route is skipped.
					RelativePosition releaseHeadPosition = ma.getForwardHeadPosition(partialRoute.getPath().getEndPosition(), getTrain().getDefinition().getLength());
					if (releaseHeadPosition != null) {
						Length releaseHeadDistance = ma.findFirstDistance(releaseHeadPosition, Length.fromMeter(currentReleaseMeter));
						if (releaseHeadDistance == null) {
							// Once a release point cannot be found, no later partial routes are
							// scheduled in this pass either.
							return;
						}
						currentReleaseMeter = releaseHeadDistance.getMeter();
						Length validDistance = Length.fromMeter(releaseHeadDistance.getMeter() - headDistance.getMeter());
						// A point still ahead gets a location update and a leave event at the
						// course time; a point already passed is left at once at the current
						// dynamics time.
						if (validDistance.getMeter() >= 0) {
							TrainDynamics releaseStatus = course.getDynamics(validDistance, false);
							eventManager.raiseEventToTrain(UpdateLocationEvent.create(releaseStatus, this));
							eventManager.raiseEventToTrain(LeavePartialRouteEvent.create(releaseStatus.getTime(), partialRoute, this));
						} else {
							eventManager.raiseEventToTrain(LeavePartialRouteEvent.create(locator.getDynamics().getTime(), partialRoute, this));
						}
					}

				}
				partialRouteIndex++;
			}
		}
	}

	private void scheduleRequestEvents(Course course) {
		// Nothing to request once the last route is granted.
		if (indexOfLastGrantedRoute >= routes.size() - 1) {
			return;
		}
		Route route = routes.get(indexOfLastGrantedRoute);
		// A remaining dwell stop on the current route defers the request to the departure handler.
		if (isIncludeDwelledStop(route.getPath(), arrivedOPIndex + 1)) {
			return;
		}
		Route requestRoute = routes.get(indexOfLastGrantedRoute + 1);
		Length applyingDistanceInMA = null;
		// The granting distance is computed once per route and cached, so later authorities reuse
		// it.
		Length toRouteDistance = distanceBeforeGrant.get(requestRoute); 
		if (toRouteDistance == null) {
			toRouteDistance = calculateDistanceForGrantingResources(requestRoute, course.getInitialStatus(), course.getPath());
			distanceBeforeGrant.put(requestRoute, toRouteDistance);
		}
		// Request point measured from the course start; for example, a 2000 m course and 1500 m
		// granting distance put it at 500 m, and a larger distance clamps it to 0.
		applyingDistanceInMA = Length.fromMeter(course.getLength().getMeter() - toRouteDistance.getMeter());
		if (applyingDistanceInMA.getMeter() < 0) {
			applyingDistanceInMA = Length.fromMeter(0);
		}
		TrainDynamics applyingStatus = course.getDynamics(applyingDistanceInMA, false);
		// A null status means the course does not reach the request point, so no request event is
		// raised.
		if (applyingStatus == null) {
			return;
		}
		eventManager.raiseEventToTrain(UpdateLocationEvent.create(applyingStatus, this));
		eventManager.raiseEventToTrain(ArriveRequestPointEvent.create(applyingStatus.getTime(), applyingStatus.getHeadPosition(), requestRoute, this));		
	}

	private TreeMap<Length, Set<InfrastructureObject>> findOperationalPoints(Length headDistance) {
		TreeMap<Length, Set<InfrastructureObject>> objectsMap = new TreeMap<>();
		// Without an authority there is nothing to place, so the map is empty.
		if (ma == null) {
			return objectsMap;
		}

		// Find the trip's not yet arrived operational points in the movement authority.
		for (int i=arrivedOPIndex + 1; i<getTripSection().getTripElements().size(); i++) {
			InfrastructureObject object = getTripSection().getTripElements().get(i)
					.getOperationalPoint();
			if (object != null) {
				// Search starts at the current head; the first upcoming point missing from the
				// authority ends the search, so later points are left for a later authority.
				RelativePosition opPosition = ma.getMAPath().findFirstPosition(object, getRunningDynamics().getHeadPosition());
				if (opPosition == null) {
					return objectsMap;
				}
				Length distance = ma.findFirstDistance(opPosition, null);
				setNextObject(objectsMap, distance, object);
			}
		}

		return objectsMap;
	}

	private void setNextObject(TreeMap<Length, Set<InfrastructureObject>> objectMap, Length distance,
			InfrastructureObject object) {
		// A point with no distance in the authority is ignored.
		if (distance == null) {
			return;
		}

		Set<InfrastructureObject> objects = objectMap.get(distance);

		// Points at exactly the same distance share one set under one key.
		if (objects == null) {
			objects = new HashSet<>();
			objectMap.put(distance, objects);
		}

		objects.add(object);

	}

	@Override
	public Length getDistanceForGrantingResources(List<IInfrastructureResource> resources) {
		// The route is taken from the first resource's partial route; the result is null if no
		// distance has been cached for it.
		Route route = ((PartialRouteResource) resources.get(0)).getPartialRoute().getRoute();
		return distanceBeforeGrant.get(route);
	}

	@Override
	public Length setDistanceForGrantingResources(List<IInfrastructureResource> routeResources, TrainDynamics initialStatus, LinkPath pathBeforeRoute) {
		// Recomputes and overwrites any cached distance for the route.
		Route route = ((PartialRouteResource) routeResources.get(0)).getPartialRoute().getRoute();
		Length distance = calculateDistanceForGrantingResources(route, initialStatus, pathBeforeRoute);
		distanceBeforeGrant.put(route, distance);
		return distance;
	}

	@Override
	public Time getGrantTime(IInfrastructureResource resource) {
		// Linear search by equals over the stair; null when the resource was never granted.
		for (PartialRouteResource btsResource : blockingTimeStairWay) {
			if (btsResource.equals(resource)) {
				return btsResource.getGrantTime();
			}
		}
		return null;
	}

	@Override
	public Time getReleaseTime(IInfrastructureResource resource) {
		// Same lookup as getGrantTime; an entry not yet released keeps whatever release time it
		// has, and an unknown resource gives null.
		for (PartialRouteResource btsResource : blockingTimeStairWay) {
			if (btsResource.equals(resource)) {
				return btsResource.getReleaseTime();
			}
		}
		return null;
	}

	/**
	 * Per-route cache of how far before the end of the preceding route the route must be granted.
	 */
	private Map<Route, Length> distanceBeforeGrant = new HashMap<>();
	private Length calculateDistanceForGrantingResources(Route route, TrainDynamics initialStatus, LinkPath pathBeforeRoute) {
		int lastCheckedOPIndex = getArrivedOPIndex();
		int index = indexOfLastGrantedRoute + 1;
		// Locates the route among ungranted ones; if it is absent, index stays at the next
		// ungranted route.
		for (int i = index; i < routes.size(); i++) {
			if (routes.get(i).equals(route)) {
				index = i;
				break;
			}
		}
		// The first route has no preceding route, so it needs no lead distance.
		if (index == 0) {
			return Length.fromMeter(0);
		}
		double lastRouteLengthInMeter = routes.get(index - 1).getPath().getLength().getMeter();

		// Each candidate starts at the full preceding-route length L and is lowered by the
		// constraints found.
		double dsMeter = lastRouteLengthInMeter;
		double opMeter = lastRouteLengthInMeter;
		double etcs2Meter = lastRouteLengthInMeter;
		// For each upcoming dwell stop on the preceding route, opMeter becomes the remaining
		// distance from that stop to the route end; the last one found in trip order wins.
		for (int j = lastCheckedOPIndex + 1; j < getTripSection().getTripElements().size(); j++) {
			Length length = routes.get(index - 1).getPath()
					.findFirstDistance(getTripSection().getTripElements().get(j).getOperationalPoint());
			if (length != null) {
				lastCheckedOPIndex = j;
				if (!getTripSection().getTripElements().get(j).getDwellTimespan().isZero()) {
					opMeter = lastRouteLengthInMeter - length.getMeter();
				}
			}
		}
		
		// For a train supporting ETCS2, the lead distance is the braking distance: course length
		// minus the distance to the last point at highest velocity.
		if (getTrain().getDefinition().isSupport(ATPSystem.ETCS2)) {
			LinkPath brakingPath = pathBeforeRoute.getPartialPath(initialStatus.getHeadPosition());
			Course brakingCourse = Utilities.getCalculator(getTrainDefinition(), getTripSection()).buildCourse(initialStatus, brakingPath, getArrivedOPIndex() + 1, getDelay());
			TrainDynamics decelerationStatus = brakingCourse.getLastStatusWithHighestVelocity();
			if (decelerationStatus != null) {
				Length lengthOfBrakingStart = brakingPath.findFirstDistance(decelerationStatus.getHeadPosition(), Length.fromMeter(0));
				etcs2Meter = brakingCourse.getLength().getMeter() - lengthOfBrakingStart.getMeter();
			}
		} else {
			// Otherwise the lead distance runs from the route's distant signal, when it lies on
			// the preceding route, to that route's end.
			IDistantSignal distantSignal = route.getDistantSignal();
			if (distantSignal != null) {
				Length length = routes.get(index - 1).getPath()
						.findFirstDistance((InfrastructureObject) distantSignal);
				if (length != null) {
					dsMeter = lastRouteLengthInMeter - length.getMeter();
				}
			}
		}


		// Example: L = 1200 m, a stop at 900 m gives opMeter 300 and a distant signal at 400 m
		// gives dsMeter 800, so a non-ETCS2 train needs 300 m.
		double grantMeter = lastRouteLengthInMeter;
		if (getTrain().getDefinition().isSupport(ATPSystem.ETCS2)) {
			grantMeter = Math.min(opMeter, etcs2Meter);
		} else {
			if (dsMeter > 0) {
				grantMeter = Math.min(opMeter, dsMeter);
			} else {
				grantMeter = opMeter;
			}	
		}
		// A zero braking or signal distance yields to a positive stop distance.
		if (grantMeter == 0 && opMeter > 0) {
			grantMeter = opMeter;
		}
		
		// For route 1 with no nearer constraint, the part of route 0 behind the starting head is
		// subtracted; for example, 1000 m minus a 200 m head offset gives 800 m.
		if (index == 1) {
			if (grantMeter == lastRouteLengthInMeter) {
				Length headDistance = routes.get(0).getPath().findFirstDistance(initialStatus.getHeadPosition(), Length.fromMeter(0));
				if (headDistance != null) {
					grantMeter -= headDistance.getMeter();
				}
			}
		}

		return Length.fromMeter(grantMeter);
	}

	/**
	 * One entry per granted partial route in grant order, indexed by the global partial-route
	 * index, holding grant and release times.
	 */
	private List<PartialRouteResource> blockingTimeStairWay = new ArrayList<>();

	/**
	 * Returns the live list itself, not a copy.
	 */
	public List<PartialRouteResource> getBlockingTimeStairWay() {
		return blockingTimeStairWay;
	}

}
