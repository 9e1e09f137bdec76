package cymenia.simulation.disturbances;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import cymenia.timetable.dto.Trip;
import cymenia.units.Duration;

/**
 * The disturbances of one simulation run, by trip, type and trip element
 * index
 */
public class DisturbancesForSingleSimulation {

	/**
	 * Adds a disturbance of a trip; disturbances of the same type at the same
	 * trip element add up
	 * 
	 * @param trip
	 *            the disturbed trip
	 * @param disturbance
	 *            the disturbance
	 */
	public void addDisturbance(Trip trip, Disturbance disturbance) {
		Map<Integer, Disturbance> disturbances = disturbanceMap
				.computeIfAbsent(trip, key -> new EnumMap<DisturbanceType, Map<Integer, Disturbance>>(DisturbanceType.class))
				.computeIfAbsent(disturbance.getType(), key -> new HashMap<Integer, Disturbance>());
		Disturbance existing = disturbances.get(disturbance.getOpIndex());
		if (existing != null) {
			disturbance = new Disturbance(disturbance.getType(), disturbance.getOpIndex(),
					Duration.add(existing.getDuration(), disturbance.getDuration()), disturbance.getDisturbanceIndex());
		}
		disturbances.put(disturbance.getOpIndex(), disturbance);
	}

	/**
	 * Gets the disturbances of a trip
	 * 
	 * @param trip
	 *            the trip
	 * @return the disturbances by type and trip element index, null if the
	 *         trip has none
	 */
	public Map<DisturbanceType, Map<Integer, Disturbance>> getDisturbanceMapByTrip(Trip trip) {
		Map<DisturbanceType, Map<Integer, Disturbance>> map = disturbanceMap.get(trip);
		return map == null ? null : Collections.unmodifiableMap(map);
	}

	private Map<Trip, Map<DisturbanceType, Map<Integer, Disturbance>>> disturbanceMap = new HashMap<Trip, Map<DisturbanceType, Map<Integer, Disturbance>>>();
}
