package cymenia.infrastructure.dto;

import cymenia.common.IdObject;

/**
 * The Class Station represents a station of a network. Its name is the station id of the timetable.
 */
public class Station extends IdObject {

	private static final long serialVersionUID = 1L;

	/** The name */
	private String name;

	/** The network */
	private Network network;

	/**
	 * Creates a new Station
	 * 
	 * @param name the name, the station id of the timetable
	 * @param network the network
	 * @return the station
	 */
	public static Station create(String name, Network network) {
		return new Station(name, network);
	}

	/**
	 * Instantiates a new station.
	 *
	 * @param name the name
	 * @param network the network
	 */
	private Station(String name, Network network) {
		this.id = null;
		this.name = name;
		this.network = network;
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
	 * Gets the network
	 * 
	 * @return the network
	 */
	public Network getNetwork() {
		return network;
	}

	@Override
	public String toString() {
		return name;
	}
}
