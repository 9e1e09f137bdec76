package cymenia.infrastructure.element.dto;

import java.io.Serializable;

import cymenia.units.Coordinate;

/**
 * The Class Port represents a numbered end of an infrastructure element, joined to the port of the adjacent
 * element.
 */
public class Port implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The element */
	private InfrastructureElement infrastructureElement;

	/** The number, 1..n within the element */
	private int number;

	/** The port of the adjacent element, null at an open end */
	private Port neighbour;

	/** The coordinate */
	private Coordinate coordinate;

	/**
	 * Gets a port with no element, number 0 and no neighbour
	 * 
	 * @return the port
	 */
	public static Port asNull() {
		return new Port(null, 0);
	}

	/**
	 * Instantiates a new port.
	 *
	 * @param infrastructureElement the element
	 * @param number the number
	 */
	Port(InfrastructureElement infrastructureElement, int number) {
		this.infrastructureElement = infrastructureElement;
		this.number = number;
	}

	/**
	 * Gets the element
	 * 
	 * @return the element
	 */
	public InfrastructureElement getInfrastructureElement() {
		return infrastructureElement;
	}

	/**
	 * Gets the number
	 * 
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Gets the port of the adjacent element
	 * 
	 * @return the neighbour, or null at an open end
	 */
	public Port getNeighbour() {
		return neighbour;
	}

	/**
	 * Joins this port and the port of the adjacent element, in both directions
	 * 
	 * @param neighbour the neighbour
	 */
	public void setNeighbour(Port neighbour) {
		this.neighbour = neighbour;
		neighbour.neighbour = this;
	}

	/**
	 * Gets the coordinate
	 * 
	 * @return the coordinate
	 */
	public Coordinate getCoordinate() {
		return coordinate;
	}

	/**
	 * Sets the coordinate
	 * 
	 * @param coordinate the coordinate
	 */
	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	@Override
	public String toString() {
		return infrastructureElement + ".Port:" + number;
	}
}
