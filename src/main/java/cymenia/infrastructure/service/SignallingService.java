package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.units.Length;

/**
 * The Class SignallingService keeps the signals, route releasing points and routes in memory. It splits every stored
 * route into partial routes at the route releasing points on its path.
 */
public class SignallingService implements ISignallingService {

	/** The precision of distances, in meter */
	private static final double EPS = 1e-6;

	SignallingService(ServiceUtility inServiceUtility) {
		serviceUtility = inServiceUtility;
	}

	@Override
	public AbstractSignal storeSignal(AbstractSignal inSignal) {
		if (inSignal.getId() == null) {
			inSignal.setPersistedId(serviceUtility.generateId());
		}
		signalMap.put(inSignal.getId(), inSignal);
		return inSignal;
	}

	@Override
	public RouteReleasingPoint storeRouteReleasingPoint(RouteReleasingPoint inRouteReleasingPoint) {
		if (inRouteReleasingPoint.getId() == null) {
			inRouteReleasingPoint.setPersistedId(serviceUtility.generateId());
		}
		Map<Integer, RouteReleasingPoint> elementPointMap = this.releasingPointMap.get(inRouteReleasingPoint.getElement());
		if (elementPointMap == null) {
			elementPointMap = new LinkedHashMap<Integer, RouteReleasingPoint>();
			this.releasingPointMap.put(inRouteReleasingPoint.getElement(), elementPointMap);
		}
		elementPointMap.put(inRouteReleasingPoint.getId(), inRouteReleasingPoint);
		return inRouteReleasingPoint;
	}

	@Override
	public Route storeRoute(Route inRoute) {
		if (inRoute.getId() == null) {
			inRoute.setPersistedId(serviceUtility.generateId());
		}
		inRoute.setPartialRoutes(split(inRoute));
		routeMap.put(inRoute.getId(), inRoute);
		return inRoute;
	}

	@Override
	public Collection<Route> findAllRoutes() {
		return Collections.unmodifiableCollection(routeMap.values());
	}

	/**
	 * Removes the signals and route releasing points on the element, and the routes over it
	 * 
	 * @param inElement the element
	 */
	void removeByElement(InfrastructureElement inElement) {
		signalMap.values().removeIf(signal -> signal.getElement() == inElement);
		releasingPointMap.remove(inElement);
		routeMap.values().removeIf(route -> route.getPath().getEdges().stream()
				.anyMatch(edge -> edge.getLink().getInfrastructureElement() == inElement));
	}

	/**
	 * Splits the route path at the route releasing points that lie on it, except those at its start or end. Every
	 * piece but the last ends at a route releasing point; the last ends at the route's end signal.
	 */
	private List<PartialRoute> split(Route inRoute) {
		LinkPath path = inRoute.getPath();
		double totalMeter = path.getLength().getMeter();

		// route releasing points by their first distance on the path
		TreeMap<Double, RouteReleasingPoint> cuts = new TreeMap<Double, RouteReleasingPoint>();
		for (LinkEdge edge : path.getEdges()) {
			Map<Integer, RouteReleasingPoint> elementPointMap = releasingPointMap.get(edge.getLink().getInfrastructureElement());
			if (elementPointMap == null) {
				continue;
			}
			for (RouteReleasingPoint point : elementPointMap.values()) {
				Length distance = path.findFirstDistance(point);
				if (distance != null && distance.getMeter() > EPS && distance.getMeter() < totalMeter - EPS) {
					cuts.put(distance.getMeter(), point);
				}
			}
		}

		List<PartialRoute> partialRoutes = new ArrayList<PartialRoute>();
		List<LinkEdge> pieceEdges = new ArrayList<LinkEdge>();
		double pieceStartMeter = 0.0;
		double edgeStartMeter = 0.0;
		Iterator<Map.Entry<Double, RouteReleasingPoint>> cutIterator = cuts.entrySet().iterator();
		Map.Entry<Double, RouteReleasingPoint> cut = cutIterator.hasNext() ? cutIterator.next() : null;

		for (LinkEdge edge : path.getEdges()) {
			double startMeter = edge.getStartPosition().getDistance().getMeter();
			double endMeter = edge.getEndPosition().getDistance().getMeter();
			double edgeEndMeter = edgeStartMeter + endMeter - startMeter;

			// cuts before the end of this edge: at its start, or inside it
			while (cut != null && cut.getKey() < edgeEndMeter - EPS) {
				if (cut.getKey() - pieceStartMeter > EPS) {
					if (cut.getKey() > edgeStartMeter + EPS) {
						double cutMeter = startMeter + cut.getKey() - edgeStartMeter;
						pieceEdges.add(LinkEdge.create(edge.getLink(), Length.fromMeter(startMeter), Length.fromMeter(cutMeter)));
						startMeter = cutMeter;
						edgeStartMeter = cut.getKey();
					}
					partialRoutes.add(PartialRoute.create(inRoute, LinkPath.create(pieceEdges), cut.getValue()));
					pieceEdges = new ArrayList<LinkEdge>();
					pieceStartMeter = cut.getKey();
				}
				cut = cutIterator.hasNext() ? cutIterator.next() : null;
			}

			if (startMeter == edge.getStartPosition().getDistance().getMeter()) {
				pieceEdges.add(edge);
			} else {
				pieceEdges.add(LinkEdge.create(edge.getLink(), Length.fromMeter(startMeter), Length.fromMeter(endMeter)));
			}
			edgeStartMeter = edgeEndMeter;
		}

		partialRoutes.add(PartialRoute.create(inRoute, LinkPath.create(pieceEdges), (InfrastructureObject) inRoute.getEndSignal()));
		return partialRoutes;
	}

	private ServiceUtility serviceUtility;
	private Map<Integer, AbstractSignal> signalMap = new LinkedHashMap<Integer, AbstractSignal>();
	private Map<InfrastructureElement, Map<Integer, RouteReleasingPoint>> releasingPointMap = new HashMap<InfrastructureElement, Map<Integer, RouteReleasingPoint>>();
	private Map<Integer, Route> routeMap = new LinkedHashMap<Integer, Route>();
}
