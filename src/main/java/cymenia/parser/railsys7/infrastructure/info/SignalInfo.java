package cymenia.parser.railsys7.infrastructure.info;

import cymenia.units.Length;

/**
 * A signal. A signal with a track id is also an operational point of its station.
 */
public class SignalInfo implements IObjectInfo {

	public SignalInfo(String id, String refNodeId, String type, String name, String trackId) {
		this.id = id;
		this.refNodeId = refNodeId;
		this.type = type;
		this.name = name;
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

	public String getName() {
		return name;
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
	private String name;
	private String trackId;
	private TrackInfo trackInfo;
	private Length length;
	private boolean reverse;
}
