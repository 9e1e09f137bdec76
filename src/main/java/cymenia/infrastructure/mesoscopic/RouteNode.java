/*
 * Wraps a list of infrastructure elements as a node that carries an identity from IdObject.
 */
package cymenia.infrastructure.mesoscopic;

import java.util.List;

import cymenia.common.IdObject;
import cymenia.infrastructure.element.dto.InfrastructureElement;

public class RouteNode extends IdObject {
	
	/** elements */
	private List<InfrastructureElement> elements;
	
	private static final long serialVersionUID = 1L;

	
	/**
	 * Constructor
	 * 
	 * @param elements elements
	 */	
	public RouteNode(List<InfrastructureElement> elements) {
		// The list is kept as given, not copied, so changes the caller makes to it later also show
		// through getElements.
		this.elements = elements;
	}

	/**
	 * Gets the elements.
	 * 
	 * @return the elements
	 */
	public final List<InfrastructureElement> getElements() {
		return elements;
	}
}
