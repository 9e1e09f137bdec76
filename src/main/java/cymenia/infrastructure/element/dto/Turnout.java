/*
 * Builds a three-port element where port 1 connects both ways to port 2 and to port 3, and keeps a
 * settable centre coordinate.
 */
package cymenia.infrastructure.element.dto;

import cymenia.infrastructure.dto.Station;
import cymenia.units.Coordinate;

public class Turnout extends InfrastructureElement {

	
	private Coordinate centreCoordinate;

	static Turnout create(Integer id, String name, String description,Station station) {

		Turnout turnout=new Turnout( id,  name,  description,  station);
		for (int i = 1; i <= 3; i++) {
			turnout.addPort(i);
		}
		
		// Ports 2 and 3 have no link between them, so every path through the element passes port
		// 1.
		turnout.addLink(1, 2);
		turnout.addLink(2, 1);
		turnout.addLink(1, 3);	
		turnout.addLink(3, 1);
		return turnout;
	}

	@Override
	public void setCentreCoordinate(Coordinate centre) {
		this.centreCoordinate = centre;

	}

	@Override
	public Coordinate getCentreCoordinate() {
		return centreCoordinate;
	}

	private Turnout(Integer id, String name, String description, Station station) {
		super(id, 2, name, description, station);
	}

	private static final long serialVersionUID = 1L;
}
