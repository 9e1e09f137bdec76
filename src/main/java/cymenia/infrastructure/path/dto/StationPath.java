package cymenia.infrastructure.path.dto;

import cymenia.common.IdObject;
import cymenia.infrastructure.dto.Station;

/**
 * The Class StationPath represents a station route ("bstfahrweg"): a named path through a station.
 */
public class StationPath extends IdObject {

	private static final long serialVersionUID = 1L;

	/** The name */
	private String name;

	/** The station */
	private Station station;

	/** The path */
	private LinkPath path;

	/**
	 * Creates a new StationPath
	 * 
	 * @param name the name, the station route of the timetable
	 * @param station the station
	 * @param path the path
	 * @return the station path
	 */
	public static StationPath create(String name, Station station, LinkPath path) {
		return new StationPath(name, station, path);
	}

	/**
	 * Instantiates a new station path.
	 *
	 * @param name the name
	 * @param station the station
	 * @param path the path
	 */
	private StationPath(String name, Station station, LinkPath path) {
		this.id = null;
		this.name = name;
		this.station = station;
		this.path = path;
	}

	/**
	 * Gets the name
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the station
	 * 
	 * @return the station
	 */
	public Station getStation() {
		return station;
	}

	/**
	 * Gets the path
	 * 
	 * @return the path
	 */
	public LinkPath getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "StationPath: " + station + "." + name;
	}
}
