/*
 * Holds one scheduled stop of a train's trip: its operational point, departure time, dwell and
 * path, with arrival derived from departure and dwell; identity rests on the departure time alone.
 */
package cymenia.timetable.dto;

import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * 
 * Instances of {@code TripElement} are ordinal places to reach out in a trip
 * (scheduled form) of a train. It consists of the time of departing from the
 * place and the length of dwell at the place, from which the arrival is derived.
 */

public class TripElement {
	private IOperationalPoint operationalPoint;
	private Duration dwellTimespan;
	private Time departTime;
	private LinkPath path;
	private TripSection tripSection;

	public static TripElement create(IOperationalPoint operationalPoint, Time departure, Duration dwell, LinkPath path) {
		return new TripElement(operationalPoint, departure, dwell, path);
	}

	private TripElement(IOperationalPoint operationalPoint, Time departure, Duration dwell, LinkPath path) {
		super();
		this.operationalPoint = operationalPoint;
		this.departTime = departure;
		// A null dwell becomes zero, so arrival then equals departure.
		if (dwell != null)
			this.dwellTimespan = dwell;
		else
			this.dwellTimespan = Duration.fromTotalMilliSecond(0.0);
		this.path = path;
	}

	/**
	 * The point must also be an InfrastructureObject, otherwise the cast throws
	 * ClassCastException.
	 */
	public InfrastructureObject getOperationalPoint() {
		return (InfrastructureObject) operationalPoint;
	}

	public Duration getDwellTimespan() {
		return dwellTimespan;
	}

	/**
	 * Arrival is departure minus dwell: a departure at 08:10 with a 2 minute dwell gives an
	 * arrival at 08:08.
	 */
	public Time getArriverTime() {
		return this.departTime.subtract(this.dwellTimespan);
	}

	public Time getDepartureTime() {
		return this.departTime;
	}

	/**
	 * Null until setTripSection is called; the factory does not set it.
	 */
	public TripSection getTripSection() {
		return tripSection;
	}

	public void setTripSection(TripSection tripSection) {
		this.tripSection = tripSection;
	}

	public LinkPath getPath() {
		return path;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only departTime enters the hash, matching equals.
		result = prime * result + ((departTime == null) ? 0 : departTime.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TripElement other = (TripElement) obj;
		// Elements at different points or with different dwells are equal when their departures
		// match, so a hash set keeps only one of them.
		if (departTime == null) {
			if (other.departTime != null)
				return false;
		} else if (!departTime.equals(other.departTime))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("TripElement at: ").append(operationalPoint).append(", sheduled departure time =")
				.append(departTime).toString();
	}
}
