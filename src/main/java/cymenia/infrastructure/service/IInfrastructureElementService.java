/*
 * Declares how infrastructure elements are stored and looked up, either all of them or only those
 * of one station; each store call hands back the stored element.
 */
package cymenia.infrastructure.service;

import java.util.Collection;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;

/**
 * The Interface IInfrastructureElementService stores the infrastructure elements.
 */
public interface IInfrastructureElementService {

	public InfrastructureElement storeElement(InfrastructureElement inElement);

	public Collection<InfrastructureElement> findElements();
	public Collection<InfrastructureElement> findElementsByStation(Station inStation);
}
