package cymenia.infrastructure.element.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.dto.Station;
import cymenia.units.Coordinate;

/**
 * The Class Track represents a plain track between its ports 1 and 2, with the links 1-2 and 2-1.
 */
public class Track extends InfrastructureElement {

	private static final long serialVersionUID = 1L;

	/** The polyline from port 1 to port 2 */
	private List<Coordinate> coordinateAtLink12 = new ArrayList<Coordinate>();

	private Coordinate centreCoordinate;

	static Track create(Integer id, String name, String description, Station station) {
		Track track = new Track(id, name, description, station);
		track.addPort(1);
		track.addPort(2);

		track.addLink(1, 2);
		track.addLink(2, 1);
		return track;
	}

	/**
	 * Gets the polyline of the track in the direction port 1 to port 2
	 * 
	 * @return the coordinates
	 */
	public List<Coordinate> getCoordinateAtLink12() {
		return Collections.unmodifiableList(coordinateAtLink12);
	}

	/**
	 * Sets the polyline of the track in the direction port 1 to port 2, at least the two port coordinates
	 * 
	 * @param coordinates the coordinates
	 */
	public void setCoordinateAtLink12(List<Coordinate> coordinates) {
		this.coordinateAtLink12 = new ArrayList<Coordinate>(coordinates);
	}

	@Override
	public void setCentreCoordinate(Coordinate centre) {
		this.centreCoordinate = centre;
	}

	@Override
	public Coordinate getCentreCoordinate() {
		return centreCoordinate;
	}

	private Track(Integer id, String name, String description, Station station) {
		super(id, 1, name, description, station);
	}
}
