package cymenia.parser.railsys7.infrastructure.info;

import cymenia.units.Length;

/**
 * A track vacancy detector; it becomes a route releasing point.
 */
public class TrackVacancyDetectorInfo implements IObjectInfo {

	public TrackVacancyDetectorInfo(String id, String refNodeId) {
		this.id = id;
		this.refNodeId = refNodeId;
	}

	public String getId() {
		return id;
	}

	public String getRefNodeId() {
		return refNodeId;
	}

	public TrackInfo getTrackInfo() {
		return trackInfo;
	}

	public Length getLength() {
		return length;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setPlacement(TrackInfo trackInfo, Length length, boolean reverse) {
		this.trackInfo = trackInfo;
		this.length = length;
		this.reverse = reverse;
	}

	private String id;
	private String refNodeId;
	private TrackInfo trackInfo;
	private Length length;
	private boolean reverse;
}
