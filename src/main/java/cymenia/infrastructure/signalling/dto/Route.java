package cymenia.infrastructure.signalling.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.atp.ATPSystem;
import cymenia.common.IdObject;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;

/**
 * The Class Route represents a block: the path from a start signal to an end signal, made up of partial routes that
 * are released one by one.
 */
public class Route extends IdObject {

	private static final long serialVersionUID = 1L;

	/** The start signal */
	private ISignal startSignal;

	/** The end signal */
	private ISignal endSignal;

	/** The path from the start signal to the end signal */
	private LinkPath path;

	/** The distant signal, null if none */
	private IDistantSignal distantSignal;

	/** The ATP system */
	private ATPSystem atpSystem;

	/** The partial routes, in path order */
	private List<PartialRoute> partialRoutes;

	/**
	 * Creates a new Route with a single partial route over the whole path
	 * 
	 * @param startSignal the start signal
	 * @param endSignal the end signal
	 * @param path the path from the start signal to the end signal
	 * @param distantSignal the distant signal, null if none
	 * @param atpSystem the ATP system
	 * @return the route
	 */
	public static Route create(ISignal startSignal, ISignal endSignal, LinkPath path, IDistantSignal distantSignal,
			ATPSystem atpSystem) {
		Route route = new Route(startSignal, endSignal, path, distantSignal, atpSystem);
		List<PartialRoute> partialRoutes = new ArrayList<PartialRoute>();
		partialRoutes.add(PartialRoute.create(route, path, (InfrastructureObject) endSignal));
		route.setPartialRoutes(partialRoutes);
		return route;
	}

	/**
	 * Instantiates a new route.
	 */
	private Route(ISignal startSignal, ISignal endSignal, LinkPath path, IDistantSignal distantSignal,
			ATPSystem atpSystem) {
		this.id = null;
		this.startSignal = startSignal;
		this.endSignal = endSignal;
		this.path = path;
		this.distantSignal = distantSignal;
		this.atpSystem = atpSystem;
	}

	/**
	 * Gets the end signal
	 * 
	 * @return the end signal
	 */
	public ISignal getEndSignal() {
		return endSignal;
	}

	/**
	 * Gets the path from the start signal to the end signal
	 * 
	 * @return the path
	 */
	public LinkPath getPath() {
		return path;
	}

	/**
	 * Gets the distant signal
	 * 
	 * @return the distant signal, null if none
	 */
	public IDistantSignal getDistantSignal() {
		return distantSignal;
	}

	/**
	 * Gets the partial routes, in path order, always the same instances
	 * 
	 * @return the partial routes
	 */
	public List<PartialRoute> getPartialRoutes() {
		return partialRoutes;
	}

	/**
	 * Sets the partial routes, which the signalling service splits at the route releasing points
	 * 
	 * @param partialRoutes the partial routes of this route, in path order, whose paths together make the route path
	 */
	public void setPartialRoutes(List<PartialRoute> partialRoutes) {
		this.partialRoutes = Collections.unmodifiableList(new ArrayList<PartialRoute>(partialRoutes));
	}

	@Override
	public String toString() {
		return "Route " + id + ": " + startSignal + " -> " + endSignal;
	}
}
