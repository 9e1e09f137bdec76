package cymenia.infrastructure.dto;

import cymenia.common.IdObject;

/**
 * The Class Line represents a line of a network. Its name names the timetable file of the line.
 */
public class Line extends IdObject {

	private static final long serialVersionUID = 1L;

	/** The name */
	private String name;

	/** The network */
	private Network network;

	/**
	 * Creates a new Line
	 * 
	 * @param name the name
	 * @param network the network
	 * @return the line
	 */
	public static Line create(String name, Network network) {
		return new Line(name, network);
	}

	/**
	 * Instantiates a new line.
	 *
	 * @param name the name
	 * @param network the network
	 */
	private Line(String name, Network network) {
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
