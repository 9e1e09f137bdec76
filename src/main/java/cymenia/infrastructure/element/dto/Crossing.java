/*
 * Builds a four-port element where traffic passes straight through between ports 1 and 3 and
 * between ports 2 and 4, each pairing linked both ways, and keeps a settable centre coordinate.
 */
package cymenia.infrastructure.element.dto;

import cymenia.infrastructure.dto.Station;
import cymenia.units.Coordinate;

public class Crossing extends InfrastructureElement {
	private Coordinate centreCoordinate;
 
	
	static Crossing create(Integer id, String name, String description,Station station) {
		Crossing crossing =new Crossing( id,  name,  description, station);
		for (int i = 1; i <= 4; i++) {
			crossing.addPort(i);
		}
		
		// No link joins the two pairs, so a route cannot switch from one passage to the other
		// here.
		crossing.addLink(1, 3);
		crossing.addLink(3, 1);
		crossing.addLink(2, 4);	
		crossing.addLink(4, 2);
		
		return crossing;
		
	}
	
	@Override
	public void setCentreCoordinate(Coordinate centre) {
		this.centreCoordinate = centre;		
	}

	@Override
	public Coordinate getCentreCoordinate() { 
		
		return centreCoordinate;
	}

	private Crossing(Integer id, String name, String description,Station station) {
		super(id, 3, name, description, station);
		
	}

	private static final long serialVersionUID = 1L;
}
