package cymenia.simulation.runingdynamics;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * {@code TrainDynamics} is the status of a train's head: when, where and how
 * fast.
 */
public class TrainDynamics {

	/**
	 * Initialise a {@code TrainDynamics}.
	 * 
	 * @param time
	 *            time of the status
	 * @param headPosition
	 *            position of the train's head
	 * @param velocity
	 *            velocity of the train
	 */
	public TrainDynamics(Time time, RelativePosition headPosition, Velocity velocity) {
		this.time = time;
		this.headPosition = headPosition;
		this.velocity = velocity;
	}

	/**
	 * @return time of the status
	 */
	public Time getTime() {
		return time;
	}

	/**
	 * @return position of the train's head
	 */
	public RelativePosition getHeadPosition() {
		return headPosition;
	}

	/**
	 * @return velocity of the train
	 */
	public Velocity getVelocity() {
		return velocity;
	}

	@Override
	public String toString() {
		return new StringBuilder("TrainDynamics [time=").append(time).append(", head=").append(headPosition)
				.append(", velocity=").append(velocity).append("]").toString();
	}

	private Time time;
	private RelativePosition headPosition;
	private Velocity velocity;
}
