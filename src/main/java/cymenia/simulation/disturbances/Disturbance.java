package cymenia.simulation.disturbances;

import cymenia.units.Duration;

/**
 * A disturbance of one trip at one trip element in one simulation run
 */
public class Disturbance {

	private DisturbanceType type;
	private int opIndex;
	private Duration duration;
	private int disturbanceIndex;

	/**
	 * Creates a disturbance
	 * 
	 * @param type
	 *            the type of the disturbance
	 * @param opIndex
	 *            the index of the trip element, 0 for an entry delay
	 * @param duration
	 *            the duration of the disturbance
	 * @param disturbanceIndex
	 *            the index of the simulation run
	 */
	public Disturbance(DisturbanceType type, int opIndex, Duration duration, int disturbanceIndex) {
		this.type = type;
		this.opIndex = opIndex;
		this.duration = duration;
		this.disturbanceIndex = disturbanceIndex;
	}

	DisturbanceType getType() {
		return type;
	}

	int getOpIndex() {
		return opIndex;
	}

	public Duration getDuration() {
		return duration;
	}

	public int getDisturbanceIndex() {
		return disturbanceIndex;
	}

	@Override
	public String toString() {
		return "Disturbance [type=" + type + ", opIndex=" + opIndex + ", duration=" + duration
				+ ", disturbanceIndex=" + disturbanceIndex + "]";
	}
}
