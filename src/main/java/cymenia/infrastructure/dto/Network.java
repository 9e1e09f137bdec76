package cymenia.infrastructure.dto;

import cymenia.common.IdObject;

/**
 * The Class Network represents a railway network, the root of its stations and lines.
 */
public class Network extends IdObject {

	private static final long serialVersionUID = 1L;

	/** The name */
	private String name;

	/**
	 * Creates a new Network
	 * 
	 * @param name the name
	 * @return the network
	 */
	public static Network create(String name) {
		return new Network(name);
	}

	/**
	 * Instantiates a new network.
	 *
	 * @param name the name
	 */
	private Network(String name) {
		this.id = null;
		this.name = name;
	}

	/**
	 * Gets the name
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
