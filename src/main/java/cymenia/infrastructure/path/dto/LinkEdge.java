package cymenia.infrastructure.path.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.units.Coordinate;
import cymenia.units.Length;

/**
 * link edge
 */
public class LinkEdge implements IEdge {

	/* Start length */
	private Length startLength;
	
	/* End length */	
	private Length endLength;
	
	/* Link */	
	private Link link;

	/**
	 * Create
	 * 
	 * @param link link
	 * 
	 * @return generate an edge
	 */
	public static LinkEdge create(Link link) {
		return new LinkEdge(link, Length.fromMeter(0), link.getGeometry().getLength());
	}

	/**
	 * 
	 * Relative start position and end position to the start of link
	 * 
	 * @param link link
	 * @param startLength start length
	 * @param endLength end length, must bigger or equal than startLength
	 * 
	 * @return generate an edge
	 */
	public static LinkEdge create(Link link, Length startLength, Length endLength) {

		double startMeter = startLength.getMeter();
		double endMeter = endLength.getMeter();

		if (Math.abs(startMeter) < 1e-06) {
			startMeter = 0.0;
		}

		// if it is too close to the end, make it as startLength
		if (Math.abs(startMeter - link.getGeometry().getLength().getMeter()) < 1e-06) {
			startMeter = link.getGeometry().getLength().getMeter();
		}

		if (Math.abs(endMeter) < 1e-06) {
			endMeter = 0.0;
		}

		// if it is too close to the end, make it as link end
		if (Math.abs(endMeter - link.getGeometry().getLength().getMeter()) < 1e-06) {
			endMeter = link.getGeometry().getLength().getMeter();
		}

		// if it is too close to the start, make the length as zero
		if (startMeter > endMeter && Math.abs(endMeter - startMeter) < 1e-06) {
			endMeter = startMeter;
		}

		// throw exception if it is shorter than precision range
		if (endMeter < startMeter) {
			throw new IllegalArgumentException("The end length is not allow to be shorter than start length.");
		}

		if (startMeter < 0 || startMeter > link.getGeometry().getLength().getMeter()) {
			throw new IllegalArgumentException("Invalid start length.");
		}

		if (endMeter < 0 || endMeter > link.getGeometry().getLength().getMeter()) {
			throw new IllegalArgumentException("Invalid end length.");
		}

		return new LinkEdge(link, Length.fromMeter(startMeter), Length.fromMeter(endMeter));
	}

	/**
	 * Create from start position
	 * 
	 * @return generate an edge
	 */
	public static LinkEdge createFromStart(Link link, Length startLength) {

		double startMeter = startLength.getMeter();

		if (Math.abs(startMeter) < 1e-06) {
			startMeter = 0.0;
		}

		// if it is too close to the end, make it as startLength
		if (Math.abs(startMeter - link.getGeometry().getLength().getMeter()) < 1e-06) {
			startMeter = link.getGeometry().getLength().getMeter();
		}

		if (startMeter < 0 || startMeter > link.getGeometry().getLength().getMeter()) {
			throw new IllegalArgumentException("Invalid start length.");
		}

		return new LinkEdge(link, Length.fromMeter(startMeter), link.getGeometry().getLength());
	}

	/**
	 * Create to end position
	 * 
	 * @return generate an edge
	 */
	public static LinkEdge createToEnd(Link link, Length endLength) {

		double endMeter = endLength.getMeter();

		if (Math.abs(endMeter) < 1e-06) {
			endMeter = 0.0;
		}

		// if it is too close to the end, make it as link end
		if (Math.abs(endMeter - link.getGeometry().getLength().getMeter()) < 1e-06) {
			endMeter = link.getGeometry().getLength().getMeter();
		}

		if (endMeter < 0 || endMeter > link.getGeometry().getLength().getMeter()) {
			throw new IllegalArgumentException("Invalid end length.");
		}

		return new LinkEdge(link, Length.fromMeter(0), Length.fromMeter(endMeter));
	}

	/**
	 * Gets link
	 * 
	 * @return link
	 */
	public Link getLink() {
		return this.link;
	}

	/**
	 * Get reverse direction edge
	 * 
	 * @return links edge
	 */
	public LinkEdge getReverse() {

		Length linkLength = link.getGeometry().getLength();

		return LinkEdge.create(link.getReverse(),
				Length.fromMeter(linkLength.getMeter() - this.endLength.getMeter()),
				Length.fromMeter(linkLength.getMeter() - this.startLength.getMeter()));

	}

	@Override
	public RelativePosition getStartPosition() {
		return RelativePosition.Create(this.link, this.startLength);

	}

	@Override
	public RelativePosition getEndPosition() {
		return RelativePosition.Create(this.link, this.endLength);
	}

	@Override
	public Length getLength() {
		return Length.fromMeter(this.endLength.getMeter() - this.startLength.getMeter());
	}

	/**
	 * gets start length
	 * 
	 * @return start length
	 */
	public Length getStartLength() {
		return startLength;
	}

	/**
	 * gets end length
	 * 
	 * @return end length
	 */
	public Length getEndLength() {
		return endLength;
	}

	/**
	 * Get Overlap type
	 * 
	 * @return overlap type
	 */
	@Override
	public OverlapType getOverlapType(IEdge edge) {
		//
		// zero length on the same or the reverse link
		//
		if (edge instanceof LinkEdge) {
			LinkEdge linkEdge = (LinkEdge) edge;

			if ((this.link.equals(linkEdge.link) || this.link.equals(linkEdge.link.getReverse()))
					&& (this.getLength().getMeter() == 0.0 || edge.getLength().getMeter() == 0.0)) {
				return OverlapType.NONE;
			}

			if (getLink().getInfrastructureElement().equals(linkEdge.getLink().getInfrastructureElement())) {

				//
				// Links of elements other than tracks
				//
				if (!(getLink().getInfrastructureElement() instanceof Track)) {
					if (this.link.equals(linkEdge.getLink())) {
						// Same,Following
						return OverlapType.FOLLOWING;
					} else if (this.link.getStartPort().equals(linkEdge.getLink().getEndPort())
							|| this.link.getEndPort().equals(linkEdge.getLink().getStartPort())) {
						// Same and Reverse
						return OverlapType.OPPOSING;
					} else if (this.link.getStartPort().equals(linkEdge.getLink().getStartPort())) {
						// Same,exiting
						return OverlapType.EXITING;
					} else if (this.link.getEndPort().equals(linkEdge.getLink().getEndPort())) {
						// Same,merging
						return OverlapType.MERGING;
					}
					return OverlapType.CROSSING;
				}

				// check same link
				if (getLink().equals(linkEdge.getLink())) {
					if (linkEdge.getStartPosition().getDistance().getMeter() < this.getEndPosition().getDistance()
							.getMeter()
							&& linkEdge.getEndPosition().getDistance().getMeter() > this.getStartPosition().getDistance()
									.getMeter()) {
						return OverlapType.FOLLOWING;

					}

				} else { // with reverse links
					double totalMeter = getLink().getGeometry().getLength().getMeter();
					if (totalMeter - linkEdge.getEndPosition().getDistance().getMeter() < this.getEndPosition()
							.getDistance().getMeter()
							&& totalMeter - linkEdge.getStartPosition().getDistance()
									.getMeter() > this.getStartPosition().getDistance().getMeter()) {
						return OverlapType.OPPOSING;
					}
				}
			}

		}
		return OverlapType.NONE;
	}

	/**
	 * Get coordinate at given distance on the link
	 * 
	 * @param distance distance
	 * 
	 * @return coordinate
	 */
	public Coordinate getCoordinate(Length distance) {
		return link.getCoordinate(distance);
	}

	/**
	 * Get all coordinates
	 * 
	 * @return the coordinates
	 */
	@Override
	public List<Coordinate> getCoordinates() {
		List<Coordinate> coordinates = new ArrayList<>();

		List<Coordinate> linkCoordinates = this.getLink().getCoordinates();
		Double[] distances = new Double[linkCoordinates.size() - 1];

		double totalDistance = 0.0;
		for (int i = 0; i < linkCoordinates.size() - 1; i++) {
			distances[i] = Coordinate.getDistance(linkCoordinates.get(i), linkCoordinates.get(i + 1));
			totalDistance += distances[i];
		}

		if (totalDistance == 0.0) {
			coordinates.addAll(linkCoordinates);
			return coordinates;
		}

		double convertUnit = this.link.getGeometry().getLength().getMeter() / totalDistance;

		boolean isFirstPointFound = false;
		double currentDistance = 0.0;

		for (int j = 0; j < distances.length; j++) {

			if (!isFirstPointFound
					&& ((currentDistance + distances[j]) * convertUnit - this.getStartPosition().getDistance()
							.getMeter()) >= -1e-06) {

				isFirstPointFound = true;

				coordinates.add(Link.calculateCoordinate(this.getLink(), this.getStartPosition().getDistance(),
						currentDistance, convertUnit, distances[j], totalDistance, linkCoordinates.get(j),
						linkCoordinates.get(j + 1)));
			}

			if ((currentDistance + distances[j]) * convertUnit
					- this.getEndPosition().getDistance().getMeter() >= -1e-06) {

				coordinates.add(Link.calculateCoordinate(this.getLink(), this.getEndPosition().getDistance(),
						currentDistance, convertUnit, distances[j], totalDistance, linkCoordinates.get(j),
						linkCoordinates.get(j + 1)));

				return coordinates;
			}

			if (isFirstPointFound) {
				coordinates.add(linkCoordinates.get(j + 1));
			}

			currentDistance += distances[j];

		}

		return coordinates;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.endLength == null) ? 0 : this.endLength.hashCode());
		result = prime * result + ((this.link == null) ? 0 : this.link.hashCode());
		result = prime * result + ((this.startLength == null) ? 0 : this.startLength.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LinkEdge other = (LinkEdge) obj;
		if (this.endLength == null) {
			if (other.endLength != null) {
				return false;
			}
		} else if (!this.endLength.equals(other.endLength)) {
			return false;
		}
		if (this.link == null) {
			if (other.link != null) {
				return false;
			}
		} else if (!this.link.equals(other.link)) {
			return false;
		}
		if (this.startLength == null) {
			if (other.startLength != null) {
				return false;
			}
		} else if (!this.startLength.equals(other.startLength)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("LinkEdge [startLength=").append(startLength).append(", endLength=").append(endLength)
				.append(", link=").append(this.link).append("]").toString();
	}

	/**
	 * Instantiates a new link edge
	 *
	 * @param link link
	 * @param startLength start length
	 * @param endLength end length
	 */
	private LinkEdge(Link link, Length startLength, Length endLength) {
		this.link = link;
		this.startLength = startLength;
		this.endLength = endLength;
	}

}
