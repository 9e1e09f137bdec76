/*
 * Keeps trips and trip sections in two in-memory hash maps keyed by id, with ids for new objects
 * taken from the injected ServiceUtility. The store methods assign an id only when the object has
 * none and then put it into its map. Storing again with an id that is already present therefore
 * replaces the earlier entry, and the same object is returned.
 */
package cymenia.timetable.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Time;

public class TimetableService implements ITimetableService{
	TimetableService(ServiceUtility serviceUtility){
		this.serviceUtility = serviceUtility;
	}
	
	 @Override
	public Trip storeTrip(Trip inTrip) {
		if (inTrip.getId() == null){
			inTrip.setPersistedId(this.serviceUtility.generateId());
		}
		tripMap.put(inTrip.getId(), inTrip);
		return inTrip;
	}
	
	@Override
	public Trip findTrip(Integer id) {
		return tripMap.get(id);
	}
	
	@Override
	public TripSection storeTripSection(TripSection inTripSection) {
		if (inTripSection.getId() == null){
			inTripSection.setPersistedId(this.serviceUtility.generateId());
		}
		tripSectionMap.put(inTripSection.getId(), inTripSection);
		return inTripSection;		
	}
	
	@Override
	public TripSection findTripSection(Integer id) {
		return tripSectionMap.get(id);
	}
	
	@Override
	public Collection<Trip> findAllTrips() {
		// Returns a read-only view backed by the map, so trips stored later also appear in it.
		return Collections.unmodifiableCollection(this.tripMap.values());
	}

	@Override
	public Collection<Trip> findAllTrips(Time from, Time to){
		List<Trip> trips = new ArrayList<Trip>();
		for (Trip e: tripMap.values()){
			// Both bounds are inclusive: a trip starting exactly at from or exactly at to is
			// included.
			if (e.getStartTime().compareTo(from) >= 0 && e.getStartTime().compareTo(to) <= 0){
				trips.add(e);
			}
		}
		return trips;
	}
	private Map<Integer, Trip> tripMap = new HashMap<Integer, Trip>();
	private Map<Integer, TripSection> tripSectionMap = new HashMap<Integer, TripSection>();
	private ServiceUtility serviceUtility;
}
