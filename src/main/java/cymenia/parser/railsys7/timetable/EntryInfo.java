/*
 * Holds one timetable stop: station, track, station route, type, departure time and two optional
 * stopping durations, plus a line id that is set later. Entries are ordered by departure time
 * alone.
 */
package cymenia.parser.railsys7.timetable;

import cymenia.units.Duration;
import cymenia.units.Time;

public class EntryInfo implements Comparable<EntryInfo>{
	/**
	 * Leaves both stopping durations null.
	 */
	static EntryInfo cretate(String stationId, String trackId, String stationRouteId, String type, Time departureTime){
		return new EntryInfo(stationId, trackId, stationRouteId, type, departureTime, null, null);
	}
	
	static EntryInfo cretate(String stationId, String trackId, String stationRouteId, String type, Time departureTime, Duration stoppingTimespan, Duration minStoppingTimespan){
		return new EntryInfo(stationId, trackId, stationRouteId, type, departureTime, stoppingTimespan, minStoppingTimespan);
	}

	/**
	 * Copies every constructor argument and moves the departure time later by the extension.
	 * lineId is not carried over, so the copy's line id is null until it is set. The source entry
	 * must have a departure time.
	 */
	public static EntryInfo createWithDepatureTimeExtension(EntryInfo entryInfo, Duration extension){
		return new EntryInfo(entryInfo.stationId, entryInfo.trackId, entryInfo.stationRouteId, entryInfo.type, entryInfo.departureTime.add(extension), entryInfo.stoppingTimespan, entryInfo.minStoppingTimespan);
	}
	
	EntryInfo(String stationId, String trackId, String stationRouteId, String type, Time departureTime, Duration stoppingTimespan, Duration minStoppingTimespan){
		this.stationId = stationId;
		this.trackId = trackId;
		this.stationRouteId = stationRouteId;
		this.type = type;
		this.departureTime = departureTime;
		this.stoppingTimespan = stoppingTimespan;
		this.minStoppingTimespan = minStoppingTimespan;
	}
	
	public String getStationId() {
		return stationId;
	}

	public String getTrackId() {
		return trackId;
	}

	public String getStationRouteId() {
		return stationRouteId;
	}

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getType() {
		return type;
	}

	public Time getDepartureTime() {
		return departureTime;
	}

	public Duration getStoppingTimespan() {
		return stoppingTimespan;
	}

	public Duration getMinStoppingTimespan() {
		return minStoppingTimespan;
	}

	@Override
	public int compareTo(EntryInfo o) {
		// Two entries with equal departure times compare as 0, whatever their station or track.
		return getDepartureTime().compareTo(o.getDepartureTime());
	}
	
	private String stationId;
	private String trackId;
	private String stationRouteId;
	/**
	 * This is the only field with a setter; every other field is fixed at construction.
	 */
	private String lineId;
	private String type;
	private Time departureTime;
	private Duration stoppingTimespan;
	private Duration minStoppingTimespan;
	
}
