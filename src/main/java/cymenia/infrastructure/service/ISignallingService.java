package cymenia.infrastructure.service;

import java.util.Collection;

import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;

/**
 * The Interface ISignallingService stores the signals, the route releasing points and the routes.
 */
public interface ISignallingService {

	public AbstractSignal storeSignal(AbstractSignal inSignal);
	public RouteReleasingPoint storeRouteReleasingPoint(RouteReleasingPoint inRouteReleasingPoint);

	/**
	 * Stores the route and splits it into partial routes at the stored route releasing points on its path. The route
	 * releasing points must be stored before.
	 */
	public Route storeRoute(Route inRoute);

	public Collection<Route> findAllRoutes();
}
