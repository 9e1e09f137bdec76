/*
 * Declares storing and id lookup of trips and trip sections, plus listing all trips or only those
 * starting inside a time window.
 */
package cymenia.timetable.service;

import java.util.Collection;

import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Time;

public interface ITimetableService {		
	Trip storeTrip(Trip inTrip);
	Trip findTrip(Integer id);
	TripSection storeTripSection(TripSection inTripSection);
	TripSection findTripSection(Integer id);
	Collection<Trip> findAllTrips();
	Collection<Trip> findAllTrips(Time from, Time to);
}
