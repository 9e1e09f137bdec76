package cymenia.parser.railsys7.infrastructure.info;

/**
 * An operational point: a stop, or a timing point.
 */
public class OperationalPointInfo extends ObjectInfo {

	public OperationalPointInfo(String id, String refNodeId, String type, String trackId) {
		super(id, refNodeId);
		this.type = type;
		this.trackId = trackId;
	}

	public String getType() {
		return type;
	}

	public String getTrackId() {
		return trackId;
	}

	private String type;
	private String trackId;
}
