package cymenia.simulation.events;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import cymenia.units.Time;

/**
 * A listener keeps the events scheduled on it in order of their schedule time;
 * events of the same time are kept in the order they were scheduled.
 */
public abstract class EventListener {

	protected EventListener(IEventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * Adds the event to the queue if the listener is interested in it.
	 * 
	 * @param event
	 *            event to schedule
	 */
	public void scheduleEvent(ScheduledEvent event) {
		if (!isInterestedOnEvent(event)) {
			return;
		}
		events.computeIfAbsent(event.getScheduleTime(), time -> new ArrayList<>()).add(event);
	}

	/**
	 * Returns the time of the earliest scheduled event.
	 * 
	 * @return the earliest schedule time, null if no event is scheduled
	 */
	public Time getNextEventTime() {
		return events.isEmpty() ? null : events.firstKey();
	}

	/**
	 * Removes and returns the events scheduled at the given time.
	 * 
	 * @param time
	 *            schedule time
	 * @return the events in the order they were scheduled
	 */
	public List<ScheduledEvent> pollEventsByTime(Time time) {
		List<ScheduledEvent> polled = events.remove(time);
		return polled == null ? new ArrayList<>() : polled;
	}

	protected void clearAllEvents() {
		events.clear();
	}

	public abstract void onEvent(ScheduledEvent event);

	public abstract boolean isListening();

	protected abstract boolean isInterestedOnEvent(ScheduledEvent event);

	protected IEventManager eventManager;

	private final TreeMap<Time, List<ScheduledEvent>> events = new TreeMap<>();
}
