package cymenia.simulation.events.toinfrastructure;

import java.util.Objects;

import cymenia.dispatching.conflict.Conflict;
import cymenia.units.Time;

/**
 * The result of processing a request at a time: the conflict that keeps it
 * pending, or no conflict if the request was granted.
 */
public class RequestResult {

	public static RequestResult create(Time time, Conflict conflict) {
		return new RequestResult(time, conflict);
	}

	private RequestResult(Time time, Conflict conflict) {
		this.time = time;
		this.conflict = conflict;
	}

	public Time getTime() {
		return time;
	}

	/**
	 * @return the conflict, null if the request was granted
	 */
	public Conflict getConflict() {
		return conflict;
	}

	public boolean hasSameConflict(RequestResult other) {
		return Objects.equals(this.conflict, other.conflict);
	}

	private final Time time;
	private final Conflict conflict;
}
