package cymenia.simulation.logs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * Records the arrival and departure deviations (actual minus scheduled time)
 * of every train of a completed simulation, by trip number. Index i of the
 * arrays belongs to trip element i.
 */
public class DelayLogger {

	/**
	 * Creates an empty logger
	 * 
	 * @param time
	 *            the simulation time at which the delays are logged
	 */
	public DelayLogger(Time time) {
		this.time = time;
	}

	/**
	 * Stores a copy of the arrival and departure deviations of every train
	 * 
	 * @param trains
	 *            the simulated trains
	 */
	public void logDelays(List<AbstractTrainSimulator> trains) {
		for (AbstractTrainSimulator train : trains) {
			String tripNumber = train.getTripSection().getTrip().getNumber();
			arriveDelays.put(tripNumber, train.getArriveDeviations().clone());
			departureDelays.put(tripNumber, train.getDepartureDeviations().clone());
		}
	}

	/**
	 * Gets the delays of a trip
	 * 
	 * @param tripNumber
	 *            the trip number
	 * @param delayType
	 *            1 for arrival; 2 for departure
	 * @return the delays per trip element, null if the trip or the type is
	 *         unknown
	 */
	public Duration[] getDelays(String tripNumber, int delayType) {
		if (delayType == 1) {
			return arriveDelays.get(tripNumber);
		}
		if (delayType == 2) {
			return departureDelays.get(tripNumber);
		}
		return null;
	}

	/**
	 * Gets the delays that the disturbances caused: the delays of this logger
	 * minus those of a reference logger, per trip and trip element, and zero
	 * where a train is earlier than in the reference (a gain, e.g. when a
	 * disturbed train let it go first, is no delay). Trips missing in the
	 * reference are left out; an entry is null if either entry is null.
	 * 
	 * @param reference
	 *            the logger of the undisturbed simulation
	 * @return a new logger with the compared delays, this logger if the
	 *         reference is null
	 */
	public DelayLogger getComparedDelayLogger(DelayLogger reference) {
		if (reference == null) {
			return this;
		}
		DelayLogger result = new DelayLogger(time);
		compare(arriveDelays, reference.arriveDelays, result.arriveDelays);
		compare(departureDelays, reference.departureDelays, result.departureDelays);
		return result;
	}

	private static void compare(Map<String, Duration[]> delays, Map<String, Duration[]> referenceDelays,
			Map<String, Duration[]> result) {
		for (Map.Entry<String, Duration[]> entry : delays.entrySet()) {
			Duration[] referenceArray = referenceDelays.get(entry.getKey());
			if (referenceArray == null) {
				continue;
			}
			Duration[] array = entry.getValue();
			Duration[] compared = new Duration[array.length];
			for (int i = 0; i < array.length; i++) {
				if (array[i] != null && referenceArray[i] != null) {
					compared[i] = Duration.fromTotalMilliSecond(
							Math.max(0, array[i].getTotalMilliSecond() - referenceArray[i].getTotalMilliSecond()));
				}
			}
			result.put(entry.getKey(), compared);
		}
	}

	private Time time;
	private Map<String, Duration[]> arriveDelays = new LinkedHashMap<String, Duration[]>();
	private Map<String, Duration[]> departureDelays = new LinkedHashMap<String, Duration[]>();
}
