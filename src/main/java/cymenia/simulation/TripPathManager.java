package cymenia.simulation;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Length;

/**
 * Finds the chain of stored routes that a trip section runs through, in travel
 * order:
 * <ul>
 * <li>route 0 contains the start of the trip path;</li>
 * <li>the first operational point lies in route 0 or route 1;</li>
 * <li>each route starts where the previous one ends and follows the trip
 * path;</li>
 * <li>the list ends with the first route that contains the last operational
 * point.</li>
 * </ul>
 * Paths are compared as runs: the non-zero edges, with contiguous edges of one
 * link joined.
 */
public class TripPathManager {

	private static final double EPS = 1e-3; // m

	/**
	 * @param section
	 *            the trip section
	 * @param ifServiceUtility
	 *            infrastructure service utility that holds the routes
	 */
	public TripPathManager(TripSection section, IInfrastructureServiceUtility ifServiceUtility) {
		this.section = section;
		this.ifServiceUtility = ifServiceUtility;
	}

	/**
	 * Returns the routes of the trip section.
	 * 
	 * @return a new list of the stored routes, empty if the trip path is not
	 *         covered by routes
	 */
	public List<Route> getRoutes() {
		List<Route> result = new ArrayList<>();
		List<TripElement> elements = section.getTripElements();
		if (elements.isEmpty()) {
			return result;
		}

		List<LinkEdge> tripEdges = new ArrayList<>();
		double tripMeter = 0;
		double lastElementMeter = 0;
		for (TripElement element : elements) {
			lastElementMeter = tripMeter;
			tripEdges.addAll(element.getPath().getEdges());
			tripMeter += element.getPath().getLength().getMeter();
		}
		List<Run> tripRuns = toRuns(tripEdges);
		if (tripRuns.isEmpty()) {
			return result;
		}

		TripElement lastElement = elements.get(elements.size() - 1);
		Length lastOPDistance = lastElement.getPath()
				.findFirstDistance(lastElement.getOperationalPoint());
		if (lastOPDistance == null) {
			return result;
		}
		double lastOPMeter = lastElementMeter + lastOPDistance.getMeter();

		List<Route> routes = new ArrayList<>();
		List<List<Run>> routeRuns = new ArrayList<>();
		for (Route route : ifServiceUtility.getSignallingService().findAllRoutes()) {
			routes.add(route);
			routeRuns.add(toRuns(route.getPath().getEdges()));
		}

		// trip distances at which the routes of the result end
		List<Double> routeEnds = new ArrayList<>();
		double meter = 0;
		while (result.isEmpty() || meter < lastOPMeter - EPS) {
			Double end = null;
			for (int i = 0; i < routes.size() && end == null; i++) {
				end = follow(routeRuns.get(i), tripRuns, meter, result.isEmpty());
				if (end != null) {
					result.add(routes.get(i));
					routeEnds.add(end);
				}
			}
			if (end == null) {
				System.out.println("No route found for trip " + section.getTrip().getNumber() + " at " + meter
						+ " m of its path.");
				return new ArrayList<>();
			}
			meter = end;
		}

		// the first operational point must lie in route 0 or route 1
		Length firstOPDistance = elements.get(0).getPath()
				.findFirstDistance(elements.get(0).getOperationalPoint());
		double firstOPMeter = firstOPDistance == null ? 0 : firstOPDistance.getMeter();
		while (result.size() > 2 && routeEnds.get(1) < firstOPMeter - EPS) {
			result.remove(0);
			routeEnds.remove(0);
		}
		return result;
	}

	/*
	 * Checks whether a route follows the trip from the given trip distance, and
	 * returns the trip distance at the route's end, or null if it does not. The
	 * first route must contain the trip start; every later route must start at
	 * the given distance. A route may run on past the end of the trip.
	 */
	private static Double follow(List<Run> routeRuns, List<Run> tripRuns, double meter, boolean isFirst) {
		if (routeRuns.isEmpty()) {
			return null;
		}
		int k = 0;
		int i = 0;
		if (isFirst) {
			Run start = tripRuns.get(0);
			while (k < routeRuns.size() && !(routeRuns.get(k).link.equals(start.link)
					&& routeRuns.get(k).from <= start.from + EPS && start.from < routeRuns.get(k).to - EPS)) {
				k++;
			}
			if (k == routeRuns.size()) {
				return null;
			}
		} else {
			while (i < tripRuns.size() && meter >= tripRuns.get(i).meter + tripRuns.get(i).getLength() - EPS) {
				i++;
			}
			if (i == tripRuns.size()) {
				return null;
			}
			Run trip = tripRuns.get(i);
			Run route = routeRuns.get(0);
			if (!route.link.equals(trip.link) || Math.abs(route.from - (trip.from + meter - trip.meter)) > EPS) {
				return null;
			}
		}

		while (true) {
			Run route = routeRuns.get(k);
			Run trip = tripRuns.get(i);
			if (route.to > trip.to + EPS) {
				// the route leaves the trip path, or runs on past its end
				return i == tripRuns.size() - 1 ? trip.meter + trip.getLength() : null;
			}
			if (k == routeRuns.size() - 1) {
				return trip.meter + route.to - trip.from;
			}
			if (route.to < trip.to - EPS) {
				return null;
			}
			k++;
			i++;
			if (i == tripRuns.size()) {
				return trip.meter + trip.getLength();
			}
			if (!routeRuns.get(k).link.equals(tripRuns.get(i).link)
					|| Math.abs(routeRuns.get(k).from - tripRuns.get(i).from) > EPS) {
				return null;
			}
		}
	}

	private static List<Run> toRuns(List<LinkEdge> edges) {
		List<Run> runs = new ArrayList<>();
		double meter = 0;
		for (LinkEdge edge : edges) {
			double from = edge.getStartLength().getMeter();
			double to = edge.getEndLength().getMeter();
			if (to > from) {
				Run last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
				if (last != null && last.link.equals(edge.getLink()) && Math.abs(last.to - from) < EPS) {
					last.to = to;
				} else {
					runs.add(new Run(edge.getLink(), from, to, meter));
				}
			}
			meter += to - from;
		}
		return runs;
	}

	/*
	 * A stretch of one link from one distance to another, starting at the given
	 * distance along its path.
	 */
	private static class Run {
		private Run(Link link, double from, double to, double meter) {
			this.link = link;
			this.from = from;
			this.to = to;
			this.meter = meter;
		}

		private double getLength() {
			return to - from;
		}

		private final Link link;
		private final double from;
		private double to;
		private final double meter;
	}

	private final TripSection section;
	private final IInfrastructureServiceUtility ifServiceUtility;
}
