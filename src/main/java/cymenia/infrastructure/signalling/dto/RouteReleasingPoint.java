package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;

/**
 * The Class RouteReleasingPoint marks a boundary of track vacancy detection, where the partial routes of a route
 * are released. It acts in both directions.
 */
public class RouteReleasingPoint extends InfrastructureObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new RouteReleasingPoint
	 * 
	 * @param id the id
	 * @param positions the positions
	 * @return the route releasing point
	 */
	public static RouteReleasingPoint createRouteReleasingPoint(Integer id, List<RelativePosition> positions) {
		return new RouteReleasingPoint(id, positions);
	}

	/**
	 * Instantiates a new route releasing point.
	 *
	 * @param id the id
	 * @param positions the positions
	 */
	private RouteReleasingPoint(Integer id, List<RelativePosition> positions) {
		super(id, true, positions);
	}

	@Override
	public String toString() {
		return "RouteReleasingPoint: " + getPositions().get(0);
	}
}
