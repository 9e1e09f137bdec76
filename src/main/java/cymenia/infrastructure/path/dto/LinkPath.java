package cymenia.infrastructure.path.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.units.Length;

/**
 * The Class LinkPath is an ordered list of link edges. Two consecutive edges are joined in one of three ways: the
 * previous edge ends where the next one starts; the next one starts at the reverse of that point (a change of
 * direction); or the previous edge ends at its link's end and the next one starts at 0 on a link whose start port is
 * the neighbour of that end port.
 */
public class LinkPath {

	/** The precision of distances, in meter */
	private static final double EPS = 1e-6;

	/** The edges */
	private List<LinkEdge> edges;

	/**
	 * Creates a new empty path
	 * 
	 * @return the path
	 */
	public static LinkPath create() {
		return new LinkPath(new ArrayList<LinkEdge>());
	}

	/**
	 * Creates a new path of a copy of the given edges
	 * 
	 * @param edges the edges
	 * @return the path
	 */
	public static LinkPath create(List<LinkEdge> edges) {
		return new LinkPath(new ArrayList<LinkEdge>(edges));
	}

	/**
	 * Instantiates a new link path.
	 *
	 * @param edges the edges
	 */
	private LinkPath(List<LinkEdge> edges) {
		this.edges = edges;
	}

	/**
	 * Gets the edges
	 * 
	 * @return the edges
	 */
	public List<LinkEdge> getEdges() {
		return Collections.unmodifiableList(edges);
	}

	/**
	 * Gets the edges
	 * 
	 * @return the edges
	 */
	public List<LinkEdge> getLinkEdges() {
		return Collections.unmodifiableList(edges);
	}

	/**
	 * Appends a copy of the other path's edges to this path, if the other path starts where this one ends
	 * 
	 * @param other the other path
	 * @return true if appended (or nothing to append), false if the paths are not joined; this path is then unchanged
	 */
	public boolean append(LinkPath other) {
		if (other == null || other.edges.isEmpty()) {
			return true;
		}
		if (!edges.isEmpty() && !isJoined(getEndPosition(), other.getStartPosition())) {
			return false;
		}
		edges.addAll(other.edges);
		return true;
	}

	/**
	 * Gets the length, the sum of the edge lengths
	 * 
	 * @return the length
	 */
	public Length getLength() {
		double meter = 0.0;
		for (LinkEdge edge : edges) {
			meter += edge.getLength().getMeter();
		}
		return Length.fromMeter(meter);
	}

	/**
	 * Gets the start position
	 * 
	 * @return the start of the first edge, or null for an empty path
	 */
	public RelativePosition getStartPosition() {
		if (edges.isEmpty()) {
			return null;
		}
		return edges.get(0).getStartPosition();
	}

	/**
	 * Gets the end position
	 * 
	 * @return the end of the last edge, or null for an empty path
	 */
	public RelativePosition getEndPosition() {
		if (edges.isEmpty()) {
			return null;
		}
		return edges.get(edges.size() - 1).getEndPosition();
	}

	/**
	 * Whether the position lies on the path
	 * 
	 * @param position the position
	 * @return true if an edge contains the position
	 */
	public boolean include(RelativePosition position) {
		for (LinkEdge edge : edges) {
			if (contains(edge, position)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the object lies on the path
	 * 
	 * @param object the object
	 * @return true if an edge contains the object's position on its link
	 */
	public boolean include(InfrastructureObject object) {
		for (LinkEdge edge : edges) {
			if (contains(edge, object.getPosition(edge.getLink()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the distance from the path start to the first occurrence of the object
	 * 
	 * @param object the object
	 * @return the distance, or null if the object is not on the path
	 */
	public Length findFirstDistance(InfrastructureObject object) {
		double meter = 0.0;
		for (LinkEdge edge : edges) {
			RelativePosition position = object.getPosition(edge.getLink());
			if (contains(edge, position)) {
				return Length.fromMeter(
						meter + position.getDistance().getMeter() - edge.getStartPosition().getDistance().getMeter());
			}
			meter += edge.getLength().getMeter();
		}
		return null;
	}

	/**
	 * Finds the distance from the path start to the first occurrence of the position at or after the reference
	 * distance
	 * 
	 * @param position the position
	 * @param refDistance the reference distance from the path start, null for 0
	 * @return the distance, or null if the position is not on the path after the reference distance
	 */
	public Length findFirstDistance(RelativePosition position, Length refDistance) {
		double refMeter = refDistance == null ? 0.0 : refDistance.getMeter();
		double meter = 0.0;
		for (LinkEdge edge : edges) {
			if (contains(edge, position)) {
				double distance = meter + position.getDistance().getMeter()
						- edge.getStartPosition().getDistance().getMeter();
				if (distance >= refMeter - EPS) {
					return Length.fromMeter(distance);
				}
			}
			meter += edge.getLength().getMeter();
		}
		return null;
	}

	/**
	 * Finds the first position of the object on the path at or after the given position
	 * 
	 * @param object the object
	 * @param from the position on the path to search from
	 * @return the object's position on the link of the edge where it is found, or null if not found
	 */
	public RelativePosition findFirstPosition(InfrastructureObject object, RelativePosition from) {
		Length fromDistance = findFirstDistance(from, null);
		if (fromDistance == null) {
			return null;
		}
		double meter = 0.0;
		for (LinkEdge edge : edges) {
			RelativePosition position = object.getPosition(edge.getLink());
			if (contains(edge, position) && meter + position.getDistance().getMeter()
					- edge.getStartPosition().getDistance().getMeter() >= fromDistance.getMeter() - EPS) {
				return position;
			}
			meter += edge.getLength().getMeter();
		}
		return null;
	}

	/**
	 * Gets a new path from the first occurrence of the start position to the path end
	 * 
	 * @param start the start position
	 * @return the partial path, empty if the start is not on the path
	 */
	public LinkPath getPartialPath(RelativePosition start) {
		List<LinkEdge> result = new ArrayList<LinkEdge>();
		for (LinkEdge edge : edges) {
			if (!result.isEmpty()) {
				result.add(edge);
			} else if (contains(edge, start)) {
				result.add(LinkEdge.create(edge.getLink(), clamp(edge, start), edge.getEndPosition().getDistance()));
			}
		}
		return new LinkPath(result);
	}

	/**
	 * Gets a new path from the first occurrence of the start position to the first occurrence of the end position
	 * after it
	 * 
	 * @param start the start position
	 * @param end the end position
	 * @return the partial path, to the path end if the end is not found, empty if the start is not on the path
	 */
	public LinkPath getPartialPath(RelativePosition start, RelativePosition end) {
		List<LinkEdge> result = new ArrayList<LinkEdge>();
		for (LinkEdge edge : getPartialPath(start).edges) {
			if (contains(edge, end)) {
				result.add(LinkEdge.create(edge.getLink(), edge.getStartPosition().getDistance(), clamp(edge, end)));
				break;
			}
			result.add(edge);
		}
		return new LinkPath(result);
	}

	/**
	 * Gets a new path of the given length that ends at the first occurrence of the head position, e.g. the stretch
	 * occupied by a train. It is shorter if the path start is reached.
	 * 
	 * @param head the head position
	 * @param length the length
	 * @return the partial path, ordered from tail to head, empty if the head is not on the path
	 */
	public LinkPath getBackwardPartialPath(RelativePosition head, Length length) {
		List<LinkEdge> result = new ArrayList<LinkEdge>();
		int index = -1;
		for (int i = 0; i < edges.size(); i++) {
			if (contains(edges.get(i), head)) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			return new LinkPath(result);
		}

		LinkEdge headEdge = edges.get(index);
		double headMeter = clamp(headEdge, head).getMeter();
		double startMeter = Math.max(headEdge.getStartPosition().getDistance().getMeter(),
				headMeter - length.getMeter());
		result.add(LinkEdge.create(headEdge.getLink(), Length.fromMeter(startMeter), Length.fromMeter(headMeter)));
		double rest = length.getMeter() - (headMeter - startMeter);

		for (int j = index - 1; j >= 0 && rest > EPS; j--) {
			LinkEdge edge = edges.get(j);
			if (edge.getLength().getMeter() <= rest) {
				result.add(0, edge);
				rest -= edge.getLength().getMeter();
			} else {
				double endMeter = edge.getEndPosition().getDistance().getMeter();
				result.add(0, LinkEdge.create(edge.getLink(), Length.fromMeter(endMeter - rest),
						Length.fromMeter(endMeter)));
				rest = 0.0;
			}
		}
		return new LinkPath(result);
	}

	/**
	 * Whether the next position continues the path that ends at the previous position
	 */
	private static boolean isJoined(RelativePosition previous, RelativePosition next) {
		Link link = previous.getLink();
		double linkMeter = link.getGeometry().getLength().getMeter();
		double previousMeter = previous.getDistance().getMeter();
		double nextMeter = next.getDistance().getMeter();

		if (link.equals(next.getLink())) {
			return Math.abs(previousMeter - nextMeter) < EPS;
		}
		if (next.getLink().equals(link.getReverse())) {
			return Math.abs(linkMeter - previousMeter - nextMeter) < EPS;
		}
		return Math.abs(previousMeter - linkMeter) < EPS && Math.abs(nextMeter) < EPS
				&& link.getEndPort().getNeighbour() == next.getLink().getStartPort();
	}

	/**
	 * Whether the edge contains the position, with the precision of distances
	 */
	private static boolean contains(LinkEdge edge, RelativePosition position) {
		if (position == null || !edge.getLink().equals(position.getLink())) {
			return false;
		}
		double meter = position.getDistance().getMeter();
		return meter >= edge.getStartPosition().getDistance().getMeter() - EPS
				&& meter <= edge.getEndPosition().getDistance().getMeter() + EPS;
	}

	/**
	 * The distance of the position, limited to the range of the edge
	 */
	private static Length clamp(LinkEdge edge, RelativePosition position) {
		double meter = Math.min(Math.max(position.getDistance().getMeter(),
				edge.getStartPosition().getDistance().getMeter()), edge.getEndPosition().getDistance().getMeter());
		return Length.fromMeter(meter);
	}

	@Override
	public String toString() {
		return "LinkPath " + edges;
	}
}
