package cymenia.parser.railsys7.infrastructure.info;

/**
 * A signal. A signal with a track id is also an operational point of its station.
 */
public class SignalInfo extends ObjectInfo {

	public SignalInfo(String id, String refNodeId, String type, String name, String trackId) {
		super(id, refNodeId);
		this.type = type;
		this.name = name;
		this.trackId = trackId;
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

	private String type;
	private String name;
	private String trackId;
}
