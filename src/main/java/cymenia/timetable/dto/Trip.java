package cymenia.timetable.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * Trip, usually called schedule in railway terminology, represents the
 * running of a train from its start location to its destination.
 * 
 * A trip is made up of one or more trip sections, put together in order.
 */

public class Trip extends IdObject {

	private String number;
	private String description;

	/**
	 * Returns an instance of {@code Trip}.
	 * 
	 * @param number      the number identifier of the {@code Trip}
	 * @param description the description of the {@code Trip}
	 * @return an instance of {@code Trip}
	 */

	public static Trip createTrip(String number, String description) {
		return new Trip(number, description);
	}

	/**
	 * Instantiates a new instance of {@code Trip}.
	 * 
	 * @param number      the number identifier of the {@code Trip}
	 * @param description the description of the {@code Trip}
	 */

	private Trip(String number, String description) {
		super();
		this.id = null;
		this.number = number;
		this.description = description;
	}

	/**
	 * Returns the number identifier of a {@code Trip}.
	 * 
	 * @return the number identifier of a {@code Trip}
	 */

	public String getNumber() {
		return number;
	}

	/**
	 * Returns the description of a {@code Trip}.
	 * 
	 * @return the description of a {@code Trip}
	 */

	public String getDescription() {
		return description;
	}

	private List<TripSection> tripSections = new ArrayList<>();

	/**
	 * Returns a list of {@code TripSection} of a {@code Trip}.
	 * 
	 * @return a list of {@code TripSection} of a {@code Trip}
	 */

	public List<TripSection> getTripSections() {
		return Collections.unmodifiableList(tripSections);
	}

	/**
	 * Adds a {@code TripSection} into a {@code Trip}.
	 * 
	 * @param tripSection the {@code TripSection} to be added
	 */

	public void addTripSection(TripSection tripSection) {
		this.tripSections.add(tripSection);
		tripSection.setTrip(this);
	}

	/**
	 * Removes a {@code TripSection} from a {@code Trip}.
	 * 
	 * @param tripSection the {@code TripSection} to be removed
	 * @return {@code true} if element existed, {@code false} otherwise
	 */

	public boolean removeTripSection(TripSection tripSection) {
		if (this.tripSections.remove(tripSection)) {
			tripSection.setTrip(null);
			return true;
		}
		return false;
	}

	/**
	 * Returns the start time of a {@code Trip}.
	 * 
	 * @return the start time of a {@code Trip}
	 */

	public Time getStartTime() {
		return this.tripSections.get(0).getStartTime();
	}

	/**
	 * Returns the duration of a {@code Trip}.
	 * 
	 * @return the duration of a {@code Trip}
	 */

	public Duration getDuration() {
		long milliSeconds = 0;
		for (TripSection section : this.getTripSections()) {
			milliSeconds += section.getDuration().getTotalMilliSecond();
		}
		return Duration.fromTotalMilliSecond(milliSeconds);
	}

	private static final long serialVersionUID = 1L;
}
