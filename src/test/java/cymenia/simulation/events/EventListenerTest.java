/*
 * Checks that an event listener hands out events in time order and keeps the scheduling order
 * among events of the same time. An anonymous listener that accepts everything receives eight
 * events at 08:00:05 and 08:00:10 in mixed order. Each time is then read and polled in turn, and
 * afterwards no next time remains.
 */
package cymenia.simulation.events;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.units.Time;

class EventListenerTest {

	@Test
	void pollsEventsInTimeOrderAndEventsOfOneTimeInTheOrderScheduled() {
		EventListener listener = new EventListener(null) {
			public void onEvent(ScheduledEvent event) {
			}

			public boolean isListening() {
				return true;
			}

			protected boolean isInterestedOnEvent(ScheduledEvent event) {
				return true;
			}
		};
		List<ScheduledEvent> at5 = new ArrayList<>(), at10 = new ArrayList<>();
		// The times are interleaved, so insertion order alone would fail. at5 and at10 record the
		// expected order per time.
		for (int second : new int[] { 10, 5, 10, 5, 5, 10, 5, 5 }) {
			ScheduledEvent event = new ScheduledEvent(Time.getInstance(8, 0, second), null) {
			};
			(second == 5 ? at5 : at10).add(event);
			listener.scheduleEvent(event);
		}
		assertEquals(Time.getInstance(8, 0, 5), listener.getNextEventTime());
		// List equality compares order, so this proves first-in, first-out within one time.
		assertEquals(at5, listener.pollEventsByTime(Time.getInstance(8, 0, 5)));
		assertEquals(Time.getInstance(8, 0, 10), listener.getNextEventTime());
		assertEquals(at10, listener.pollEventsByTime(Time.getInstance(8, 0, 10)));
		assertNull(listener.getNextEventTime());
	}
}
