/*
 * Stores stops, measurement points and operational-point signals through one private store method.
 * That method gives each point a shared id if it has none and groups it under its element, in a
 * per-element insertion-ordered map keyed by id. Lookup by element returns a read-only live view
 * of that group, or a new empty list if there is none. removeByElement drops a whole group at
 * once, as ServiceUtility does when a station is removed.
 */
package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.object.dto.MeasurementPoint;
import cymenia.infrastructure.object.dto.Stop;
import cymenia.infrastructure.signalling.dto.AbstractSignal;

/**
 * The Class OperationalPointService keeps the operational points in memory, by element in the order they were
 * stored.
 */
public class OperationalPointService implements IOperationalPointService {

	OperationalPointService(ServiceUtility inServiceUtility) {
		serviceUtility = inServiceUtility;
	}

	@Override
	public Stop storeStop(Stop inStop) {
		store(inStop);
		return inStop;
	}

	@Override
	public MeasurementPoint storeMeasurementPoint(MeasurementPoint inMeasurementPoint) {
		store(inMeasurementPoint);
		return inMeasurementPoint;
	}

	/**
	 * Stores a signal that is an operational point
	 * 
	 * @param inSignal the signal, an IOperationalPoint
	 * @return the signal
	 */
	@Override
	public AbstractSignal storeOperationalPointSignal(AbstractSignal inSignal) {
		store(inSignal);
		return inSignal;
	}

	@Override
	public Collection<IOperationalPoint> findOperationalPointsByElement(InfrastructureElement inElement) {
		Map<Integer, IOperationalPoint> elementPointMap = this.elementPointMap.get(inElement);
		if (elementPointMap != null) {
			return Collections.unmodifiableCollection(elementPointMap.values());
		}
		return new ArrayList<IOperationalPoint>();
	}

	/**
	 * Removes the operational points of the element
	 * 
	 * @param inElement the element
	 */
	void removeByElement(InfrastructureElement inElement) {
		elementPointMap.remove(inElement);
	}

	private void store(InfrastructureObject inPoint) {
		if (inPoint.getId() == null) {
			inPoint.setPersistedId(serviceUtility.generateId());
		}
		// The group is found by the point's element, so storing the same id again replaces the
		// entry in place, keeping its order.
		Map<Integer, IOperationalPoint> elementPointMap = this.elementPointMap.get(inPoint.getElement());
		if (elementPointMap == null) {
			elementPointMap = new LinkedHashMap<Integer, IOperationalPoint>();
			this.elementPointMap.put(inPoint.getElement(), elementPointMap);
		}
		// The cast requires the object to implement IOperationalPoint; otherwise a
		// ClassCastException is thrown, after the id has been set.
		elementPointMap.put(inPoint.getId(), (IOperationalPoint) inPoint);
	}

	private ServiceUtility serviceUtility;
	/**
	 * Keyed by element in a HashMap, so lookups rely on the element's equals and hashCode, and
	 * groups have no order among themselves.
	 */
	private Map<InfrastructureElement, Map<Integer, IOperationalPoint>> elementPointMap = new HashMap<InfrastructureElement, Map<Integer, IOperationalPoint>>();
}
