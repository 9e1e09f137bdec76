package cymenia.parser.railsys7.infrastructure.info;

import cymenia.units.Length;

/**
 * An operational point: a stop, or a timing point.
 */
public class OperationalPointInfo implements IObjectInfo {

	public OperationalPointInfo(String id, String refNodeId, String type, String trackId) {
		this.id = id;
		this.refNodeId = refNodeId;
		this.type = type;
		this.trackId = trackId;
	}

	public String getId() {
		return id;
	}

	public String getRefNodeId() {
		return refNodeId;
	}

	public String getType() {
		return type;
	}

	public String getTrackId() {
		return trackId;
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
	private String type;
	private String trackId;
	private TrackInfo trackInfo;
	private Length length;
	private boolean reverse;
}
