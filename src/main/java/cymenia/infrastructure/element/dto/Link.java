/*
 * Models a directed link from a start port to an end port, owned by the start port's element, with
 * a geometry that may be set once. Its polyline comes either from a track's stored coordinates,
 * reversed when the link runs the other way, or from the start port, the element centre and the
 * end port. getCoordinate maps a distance in metres onto that polyline by scaling to the geometry
 * length and interpolating within one segment.
 */
package cymenia.infrastructure.element.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.element.geometry.dto.IGeometry;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Percentage;

public class Link implements Serializable {
    private Port startPort;
    private Port endPort;

    private IGeometry geometry;

    public static Link asNull() {
    	return new Link(Port.asNull(), Port.asNull());
    }
    
    static Link create(Port startPort, Port endPort) {
		if (startPort == null)
			throw new IllegalArgumentException("Start Port should not be Null");
		if (endPort == null)
			throw new IllegalArgumentException("End Port should not be Null");

		return new Link(startPort, endPort);
	}

	public void setGeometry(IGeometry geometry) {
		// Only the placeholder geometry set by the constructor may be replaced; any second call
		// throws.
		if (this.geometry.equals(SimpleGeometry.NotInitialized()))
			this.geometry = geometry;
		else
			throw new IllegalArgumentException("The Geometry is not allowed to re-initialized.");
	}

	public Port getStartPort() {
		return startPort;
	}

	public Port getEndPort() {
		return endPort;
	}

	public IGeometry getGeometry() {
		return geometry;
	}

	public LinkKey getLinkKey() {
		return new LinkKey(startPort.getInfrastructureElement().getId(), startPort.getNumber(), endPort.getNumber());		
	}
	
	public Link getReverse(){
		// Looked up on the owning element with the port numbers swapped.
		return getStartPort().getInfrastructureElement().findLink(endPort.getNumber(), startPort.getNumber());
	}

	public InfrastructureElement getInfrastructureElement() {
		return getStartPort().getInfrastructureElement();
	}

	public List<Coordinate> getCoordinates() {
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		if (getInfrastructureElement() instanceof Track) {
			// A link starting at port 1 follows the stored 1-2 coordinates as given; otherwise
			// they are read in reverse by inserting each one at the front.
			if (startPort.getNumber() == 1)
				return ((Track) getInfrastructureElement()).getCoordinateAtLink12();
			else {
				for (Coordinate coordinate : ((Track) getInfrastructureElement()).getCoordinateAtLink12())
					coordinates.add(0, coordinate);
				return coordinates;
			}

		}

		coordinates.add(getStartPort().getCoordinate());
		coordinates.add(getInfrastructureElement().getCentreCoordinate());
		coordinates.add(getEndPort().getCoordinate());
		return coordinates;
	}

	public Coordinate getCoordinate(Length distance) {
 
		
		List<Coordinate> linkCoordinates=getCoordinates();
		
		Double[] distances = new Double[linkCoordinates.size() - 1];

		double totalDistance = 0;
		for (int i = 0; i < linkCoordinates.size() - 1; i++) {
			distances[i] = Coordinate.getDistance(linkCoordinates.get(i), linkCoordinates.get(i + 1));
			totalDistance += distances[i];

		}

		// All points coincide, so no scale can be derived and the last point is returned.
		if (totalDistance == 0.0)
			return linkCoordinates.get(linkCoordinates.size() - 1);

		// Metres of geometry per unit of coordinate distance; with segments of 30 and 70 and a 200
		// m geometry it is 2.
		double convertUnit = getGeometry().getLength().getMeter() / totalDistance;

		double currentDistance = 0.0;
		for (int j = 0; j < distances.length; j++) {

			// Picks the first segment whose scaled end reaches the distance, with a small
			// tolerance for rounding; in the example, 100 m passes the first segment (60) and
			// lands in the second (200).
			if ((currentDistance + distances[j]) * convertUnit - distance.getMeter() >= -1e-06 ) {
				return calculateCoordinate(this, distance, currentDistance, convertUnit, distances[j], totalDistance,
						linkCoordinates.get(j), linkCoordinates.get(j + 1));

			}

			currentDistance += distances[j];
		}

		return linkCoordinates.get(linkCoordinates.size() - 1);

	}

	public static Coordinate calculateCoordinate(Link link, Length positionDistance, double currentDistance,
			double convertUnit, double segmentDistance, double totalDistance, Coordinate segmentStart,
			Coordinate segmentEnd) {
		// The divisor equals the segment length in metres, so the ratio is the fraction into the
		// segment: (100 - 30 * 2) / (200 * 0.7) is about 0.29. A zero-length geometry yields the
		// segment end.
		Percentage percentage = Percentage.fromDouble(1.0);
		if(link.getGeometry().getLength().getMeter()!=0)
		percentage = Percentage
				.fromDouble((positionDistance.getMeter() - (currentDistance * convertUnit))/ (link.getGeometry().getLength().getMeter() * (segmentDistance / totalDistance)));
		return Coordinate.getCoordinateByPercentage(segmentStart, segmentEnd, percentage);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Link))
			return false;
		if (obj == this)
			return true;

		Link link = (Link) obj;
		// Start ports are compared with equals, but end ports by identity.
		if (startPort.equals(link.startPort) && endPort == link.endPort)
			return true;

		return false;
	}

	@Override
	public int hashCode() {
		return (startPort.hashCode() * 17 + endPort.hashCode() * 31);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(startPort.getInfrastructureElement().toString());
		sb.append(".Link:");
		sb.append(startPort.getNumber());
		sb.append("-");
		sb.append(endPort.getNumber());
		return sb.toString();
	}

	private Link(Port startPort, Port endPort) {
		super();
		this.startPort = startPort;
		this.endPort = endPort;
		geometry = SimpleGeometry.NotInitialized();
	}

	private static final long serialVersionUID = 1L;

}
