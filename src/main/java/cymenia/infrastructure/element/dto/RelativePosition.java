package cymenia.infrastructure.element.dto;

import java.io.Serializable;

import cymenia.units.Length;

/**
 * The Class RelativePosition is a point on a directed link, given as the distance from the link's start port.
 */
public class RelativePosition implements Comparable<RelativePosition>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The link */
	private final Link link;

	/** The distance from the start of the link */
	private final Length distance;

	/**
	 * Creates a new RelativePosition
	 * 
	 * @param link the link
	 * @param distance the distance from the start of the link
	 * @return the position
	 */
	public static RelativePosition Create(Link link, Length distance) {
		return new RelativePosition(link, distance);
	}

	/**
	 * Instantiates a new relative position.
	 *
	 * @param link the link
	 * @param distance the distance
	 */
	private RelativePosition(Link link, Length distance) {
		this.link = link;
		this.distance = distance;
	}

	/**
	 * Gets the link
	 * 
	 * @return the link
	 */
	public Link getLink() {
		return link;
	}

	/**
	 * Gets the distance from the start of the link
	 * 
	 * @return the distance
	 */
	public Length getDistance() {
		return distance;
	}

	/**
	 * Gets the same point seen in the opposite direction: on the reverse link, at the link length minus the distance
	 * 
	 * @return the reverse position
	 */
	public RelativePosition getReverse() {
		double linkMeter = link.getGeometry().getLength().getMeter();
		return new RelativePosition(link.getReverse(), Length.fromMeter(linkMeter - distance.getMeter()));
	}

	/**
	 * Gets the element of the link
	 * 
	 * @return the element
	 */
	public InfrastructureElement getInfrastructureElement() {
		return link.getInfrastructureElement();
	}

	/**
	 * Compares the distances; only meaningful for positions on the same link
	 */
	@Override
	public int compareTo(RelativePosition o) {
		return distance.compareTo(o.distance);
	}

	@Override
	public int hashCode() {
		return link.hashCode() * 31 + distance.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RelativePosition)) {
			return false;
		}
		RelativePosition other = (RelativePosition) obj;
		return link.equals(other.link) && distance.equals(other.distance);
	}

	@Override
	public String toString() {
		return link + "@" + distance.getMeter();
	}
}
