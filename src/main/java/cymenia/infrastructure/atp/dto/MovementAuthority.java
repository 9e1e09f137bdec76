/*
 * Holds a movement authority as a path of link edges, plus its request time and last grant time,
 * and converts positions to and from distances along that path. extend grows the path and advances
 * the grant time, discardPath cuts released edges off its front, and every query reads whatever
 * path is current.
 */
package cymenia.infrastructure.atp.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class MovementAuthority {
	private LinkPath MAPath;
	private Time requestTime;
	private Time lastGrantTime;
	private Velocity targetSpeed;

	public static MovementAuthority create(Time requestTime, Time grantTime, Route route) {
		return new MovementAuthority(requestTime, grantTime, route.getPath());
	}

	public static MovementAuthority create(Time requestTime, Time grantTime, LinkPath path) {
		return new MovementAuthority(requestTime, grantTime, path);
	}

	protected MovementAuthority(Time requestTime, Time grantTime, LinkPath path) {
		this.MAPath = path;
		this.requestTime = requestTime;
		this.lastGrantTime = grantTime;
		// Starts at 0 km/h and nothing here changes it.
		this.targetSpeed = Velocity.fromKilometerPerHour(0.0);
	}

	public LinkPath getMAPath() {
		return this.MAPath;
	}

	public RelativePosition getEndPosition() {
		return MAPath.getEndPosition();
	}

	public Time getRequestTime() {
		return requestTime;
	}

	public Time getLastGrantTime() {
		return lastGrantTime;
	}

	public boolean extend(LinkPath path, Time time) {
		// A rejected append leaves the grant time unchanged.
		if(MAPath.append(path)){
			lastGrantTime = time;
			return true;
		}
		return false;
	}

	public Velocity getTargetSpeed() {
		return targetSpeed;
	}

	public Length findFirstDistance(RelativePosition position, Length refDistance) {
		return MAPath.findFirstDistance(position, refDistance);
	}

	/**
	 * Gives the distance from the path start, computed as the total length minus what lies after
	 * the position; scanning backwards makes the last matching edge win. Example: edges of 100,
	 * 150 and 50 m, with the position 40 m into the 150 m edge, give 300 - (50 + 150 - 40) = 140.
	 * Returns null when no edge on the link covers the position.
	 */
	public Length findLastDistance(RelativePosition position) {
		double meter = 0.0;
		double totalMeter = MAPath.getLength().getMeter();
		for (int i = MAPath.getEdges().size() - 1; i >= 0; i--) {

			LinkEdge linkEdge = MAPath.getEdges().get(i);
			if (!position.getLink().equals(linkEdge.getLink())) {
				meter += linkEdge.getLength().getMeter();

			} else if (position.getDistance().getMeter() <= linkEdge.getEndPosition().getDistance().getMeter()
					&& position.getDistance().getMeter() >= linkEdge.getStartPosition().getDistance().getMeter()) {
				meter = totalMeter - (meter + linkEdge.getEndPosition().getDistance().getMeter()
						- position.getDistance().getMeter());
				return Length.fromMeter(meter);
			}
		}

		return null;
	}

	/**
	 * Gives the position a given length ahead of the rear, or null if the path ends first.
	 * Example: rear 80 m into an edge ending at 100 m with a length of 50 leaves 20 m on this
	 * edge, so a next edge starting at 0 gives 50 - 20 + 0 = 30 m.
	 */
	public RelativePosition getForwardHeadPosition(RelativePosition rearPosition, Length length) {
		double totalMeter = 0.0;
		boolean isStartPositionFound = false;
		for (int i = 0; i < MAPath.getEdges().size(); i++) {

			LinkEdge edge = MAPath.getEdges().get(i);
			if (!isStartPositionFound) {
				if (edge.getLink().equals(rearPosition.getLink())) {
					double currentMeter = edge.getEndPosition().getDistance().getMeter()
							- rearPosition.getDistance().getMeter();
					if (currentMeter >= length.getMeter()) {
						return RelativePosition.Create(edge.getLink(),
								Length.fromMeter(rearPosition.getDistance().getMeter() + length.getMeter()));
					} else {
						totalMeter += currentMeter;
						isStartPositionFound = true;
					}
				}
			} else {
				// Turning back onto the reverse link restarts the count from the turn.
				if (i > 0 && edge.getLink().equals(MAPath.getEdges().get(i - 1).getLink().getReverse())) {
					totalMeter = 0.0;
				}

				double currentMeter = edge.getLength().getMeter();
				if (currentMeter + totalMeter >= length.getMeter()) {
					return RelativePosition.Create(edge.getLink(),
							Length.fromMeter(length.getMeter() - totalMeter  + edge.getStartPosition().getDistance().getMeter()));
				}

				totalMeter += currentMeter;
			}
		}

		return null;
	}

	public LinkPath getPartialPath(RelativePosition start) {
		return getMAPath().getPartialPath(start);
	}

	public LinkPath getPartialPath(RelativePosition start, RelativePosition end) {
		return getMAPath().getPartialPath(start, end);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("MA End: ");
		sb.append(getEndPosition().toString());
		return sb.toString();
	}

	/**
	 * Strips releasedPath from the front in order and keeps everything after it; returns false
	 * without any change if a released edge of positive length does not match.
	 */
	public boolean discardPath(LinkPath releasedPath) {
		List<LinkEdge> edges = new ArrayList<LinkEdge>();
		int index = 0;
		for (int i = 0; i < MAPath.getEdges().size(); i++) {
			LinkEdge edge = MAPath.getEdges().get(i);
			
			if(index >= releasedPath.getEdges().size()) {
				edges.add(edge);
				continue;
			}
			
			LinkEdge releasedEdge = releasedPath.getEdges().get(index);
			if (edge.equals(releasedEdge)) {
				index++;
			} else if (edge.getLink().equals(releasedEdge.getLink()) && index == releasedPath.getEdges().size() - 1) {

				// The last released edge may end inside this edge, so the remainder of this edge
				// is kept.
				edges.add(LinkEdge.create(edge.getLink(), releasedEdge.getEndPosition().getDistance(),
						edge.getEndPosition().getDistance()));
				index++;

			} else if (releasedEdge.getLength().getMeter() > 0.0) {

				return false;

			} else {
				// zero-length released edge: skip it and retry the current edge
				index++;
				i--;
			}
		}
		// Reached only when no mismatch returned early, so the path is never half cut.
		this.MAPath = LinkPath.create(edges);
		return true;

	}

}
