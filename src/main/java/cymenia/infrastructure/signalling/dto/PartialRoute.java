package cymenia.infrastructure.signalling.dto;

import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;

/**
 * The Class PartialRoute is the piece of a route up to the next route releasing point, or up to the route's end
 * signal for the last piece.
 */
public class PartialRoute {

	/** The route */
	private Route route;

	/** The path */
	private LinkPath path;

	/** The object at the end: a route releasing point, or the route's end signal */
	private InfrastructureObject end;

	/**
	 * Creates a new PartialRoute
	 * 
	 * @param route the route it belongs to
	 * @param path the path
	 * @param end the object at the end: a route releasing point, or the route's end signal
	 * @return the partial route
	 */
	public static PartialRoute create(Route route, LinkPath path, InfrastructureObject end) {
		return new PartialRoute(route, path, end);
	}

	/**
	 * Instantiates a new partial route.
	 */
	private PartialRoute(Route route, LinkPath path, InfrastructureObject end) {
		this.route = route;
		this.path = path;
		this.end = end;
	}

	/**
	 * Gets the route
	 * 
	 * @return the route
	 */
	public Route getRoute() {
		return route;
	}

	/**
	 * Gets the path
	 * 
	 * @return the path
	 */
	public LinkPath getPath() {
		return path;
	}

	/**
	 * Gets the object at the end
	 * 
	 * @return a route releasing point, or the route's end signal
	 */
	public InfrastructureObject getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return "PartialRoute of " + route + " to " + end;
	}
}
