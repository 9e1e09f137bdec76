package cymenia.simulation.runingdynamics.sections;

import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * {@code DiscretePoint} is one increment of a course: the head moved
 * {@code distance} during {@code duration}, and {@code velocity} is the
 * velocity at the end of the increment. A dwell is an increment of 0 m.
 */
public class DiscretePoint {

	/**
	 * Initialise a {@code DiscretePoint}.
	 * 
	 * @param distance
	 *            distance moved in this increment
	 * @param velocity
	 *            velocity at the end of this increment
	 * @param duration
	 *            duration of this increment
	 */
	public DiscretePoint(Length distance, Velocity velocity, Duration duration) {
		this.distance = distance;
		this.velocity = velocity;
		this.duration = duration;
	}

	/**
	 * @return distance moved in this increment
	 */
	public Length getDistance() {
		return distance;
	}

	/**
	 * @return velocity at the end of this increment
	 */
	public Velocity getVelocity() {
		return velocity;
	}

	/**
	 * @return duration of this increment
	 */
	public Duration getDuration() {
		return duration;
	}

	private Length distance;
	private Velocity velocity;
	private Duration duration;
}
