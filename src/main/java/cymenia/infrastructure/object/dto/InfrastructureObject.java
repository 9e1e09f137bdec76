package cymenia.infrastructure.object.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * The Class InfrastructureObject is the base of the objects placed on the elements: stops, measurement points,
 * station borders, signals and route releasing points. All positions of an object lie on one element.
 */
public abstract class InfrastructureObject extends IdObject {

	private static final long serialVersionUID = 1L;

	/** Whether the object acts in both directions, or only in the direction of its positions */
	private boolean bothDirections;

	/** The positions */
	private List<RelativePosition> positions;

	/**
	 * Instantiates a new infrastructure object.
	 *
	 * @param id the id
	 * @param bothDirections whether the object acts in both directions
	 * @param position the position
	 */
	protected InfrastructureObject(Integer id, boolean bothDirections, RelativePosition position) {
		this(id, bothDirections, Collections.singletonList(position));
	}

	/**
	 * Instantiates a new infrastructure object.
	 *
	 * @param id the id
	 * @param bothDirections whether the object acts in both directions
	 * @param positions the positions
	 */
	protected InfrastructureObject(Integer id, boolean bothDirections, List<RelativePosition> positions) {
		this.id = id;
		this.bothDirections = bothDirections;
		this.positions = new ArrayList<RelativePosition>(positions);
	}

	/**
	 * Gets the element of the object
	 * 
	 * @return the element
	 */
	public InfrastructureElement getElement() {
		return positions.get(0).getInfrastructureElement();
	}

	/**
	 * Gets the positions
	 * 
	 * @return the positions
	 */
	public List<RelativePosition> getPositions() {
		return Collections.unmodifiableList(positions);
	}

	/**
	 * Gets the position of the object on the link: a position on the link itself or, for an object acting in both
	 * directions, the reverse of a position on the reverse link.
	 * 
	 * @param link the link
	 * @return the position on the link, or null if the object does not act on the link
	 */
	public RelativePosition getPosition(Link link) {
		for (RelativePosition position : positions) {
			if (position.getLink().equals(link)) {
				return position;
			}
		}
		if (bothDirections) {
			for (RelativePosition position : positions) {
				if (position.getLink().equals(link.getReverse())) {
					return position.getReverse();
				}
			}
		}
		return null;
	}
}
