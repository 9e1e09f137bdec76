package cymenia.simulation.events;

import cymenia.units.Time;

/**
 * An event that happens at a scheduled simulation time.
 */
public abstract class ScheduledEvent {

	protected ScheduledEvent(Time scheduleTime, Object source) {
		this.scheduleTime = scheduleTime;
		this.source = source;
	}

	public Time getScheduleTime() {
		return scheduleTime;
	}

	public Object getSource() {
		return source;
	}

	protected Time scheduleTime;
	protected Object source;
}
