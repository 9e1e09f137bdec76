package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * A partial route as a resource, with the times at which it is granted and
 * released. Two resources are equal if they have the same partial route,
 * whatever their times.
 */
public class PartialRouteResource implements IInfrastructureResource {

	public static PartialRouteResource create(PartialRoute partialRoute) {
		return new PartialRouteResource(partialRoute, null, null);
	}

	public static PartialRouteResource create(PartialRoute partialRoute, Time grantTime, Time releaseTime) {
		return new PartialRouteResource(partialRoute, grantTime, releaseTime);
	}

	private PartialRouteResource(PartialRoute partialRoute, Time grantTime, Time releaseTime) {
		this.partialRoute = partialRoute;
		this.grantTime = grantTime;
		this.releaseTime = releaseTime;
	}

	public PartialRoute getPartialRoute() {
		return partialRoute;
	}

	@Override
	public LinkPath getPath() {
		return partialRoute.getPath();
	}

	@Override
	public Time getGrantTime() {
		return grantTime;
	}

	public void setGrantTime(Time grantTime) {
		this.grantTime = grantTime;
	}

	@Override
	public Time getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(Time releaseTime) {
		this.releaseTime = releaseTime;
	}

	@Override
	public OverlapType getOverlapType(IInfrastructureResource other) {
		for (LinkEdge edge : this.getPath().getEdges()) {
			for (LinkEdge otherEdge : other.getPath().getEdges()) {
				OverlapType type = edge.getOverlapType(otherEdge);
				if (!type.equals(OverlapType.NONE)) {
					return type;
				}
			}
		}
		return OverlapType.NONE;
	}

	/**
	 * Returns how long the occupation of this resource and that of another one
	 * overlap in time.
	 * 
	 * @param other
	 *            another resource
	 * @param type
	 *            overlap type (not used)
	 * @return the overlapping duration, null if a time is missing or the
	 *         occupations do not overlap
	 */
	public Duration getOverlapTime(IInfrastructureResource other, OverlapType type) {
		if (grantTime == null || releaseTime == null || other.getGrantTime() == null
				|| other.getReleaseTime() == null) {
			return null;
		}
		Time start = grantTime.compareTo(other.getGrantTime()) >= 0 ? grantTime : other.getGrantTime();
		Time end = releaseTime.compareTo(other.getReleaseTime()) <= 0 ? releaseTime : other.getReleaseTime();
		Duration overlap = end.getDifference(start);
		return overlap.getTotalMilliSecond() > 0 ? overlap : null;
	}

	@Override
	public int hashCode() {
		return partialRoute.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return partialRoute.equals(((PartialRouteResource) obj).partialRoute);
	}

	@Override
	public String toString() {
		return "PartialRouteResource[" + partialRoute + ", grant=" + grantTime + ", release=" + releaseTime + "]";
	}

	private final PartialRoute partialRoute;
	private Time grantTime;
	private Time releaseTime;
}
