/*
 * Keeps the infrastructure elements in two insertion-ordered maps: one of all elements by id, and
 * one per station id holding that station's elements by id. storeElement fills both maps, the find
 * methods return read-only live views of them, and removeElementsByStation drops a station's group
 * from both. Ids come from the counter shared through ServiceUtility.
 */
package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;

/**
 * The Class InfrastructureElementService keeps the infrastructure elements in memory.
 */
public class InfrastructureElementService implements IInfrastructureElementService {

	InfrastructureElementService(ServiceUtility inServiceUtility) {
		serviceUtility = inServiceUtility;
	}

	@Override
	public InfrastructureElement storeElement(InfrastructureElement inElement) {
		// An element without an id gets the next shared id; one that has an id keeps it and
		// replaces any element already stored under it.
		if (inElement.getId() == null) {
			inElement.setPersistedId(serviceUtility.generateId());
		}
		elementMap.put(inElement.getId(), inElement);
		// Elements without a station go only into elementMap, so removing a station never removes
		// them.
		if (inElement.getStation() != null) {
			Integer stationId = inElement.getStation().getId();
			Map<Integer, InfrastructureElement> stationElementMap = this.stationElementMap.get(stationId);
			if (stationElementMap == null) {
				stationElementMap = new LinkedHashMap<Integer, InfrastructureElement>();
				this.stationElementMap.put(stationId, stationElementMap);
			}
			stationElementMap.put(inElement.getId(), inElement);
		}
		return inElement;
	}

	@Override
	public Collection<InfrastructureElement> findElements() {
		return Collections.unmodifiableCollection(elementMap.values());
	}

	@Override
	public Collection<InfrastructureElement> findElementsByStation(Station inStation) {
		// An unknown station gives a new empty list rather than null.
		Map<Integer, InfrastructureElement> stationElementMap = this.stationElementMap.get(inStation.getId());
		if (stationElementMap != null) {
			return Collections.unmodifiableCollection(stationElementMap.values());
		}
		return new ArrayList<InfrastructureElement>();
	}

	/**
	 * Removes the elements of the station
	 * 
	 * @param inStation the station
	 * @return the removed elements
	 */
	List<InfrastructureElement> removeElementsByStation(Station inStation) {
		Map<Integer, InfrastructureElement> stationElementMap = this.stationElementMap.remove(inStation.getId());
		if (stationElementMap == null) {
			return new ArrayList<InfrastructureElement>();
		}
		// The id map is cleared by the group's ids, and a copy of the group is returned so the
		// caller can iterate it while other services change.
		for (Integer elementId : stationElementMap.keySet()) {
			elementMap.remove(elementId);
		}
		return new ArrayList<InfrastructureElement>(stationElementMap.values());
	}

	private ServiceUtility serviceUtility;
	private Map<Integer, InfrastructureElement> elementMap = new LinkedHashMap<Integer, InfrastructureElement>();
	private Map<Integer, Map<Integer, InfrastructureElement>> stationElementMap = new LinkedHashMap<Integer, Map<Integer, InfrastructureElement>>();
}
