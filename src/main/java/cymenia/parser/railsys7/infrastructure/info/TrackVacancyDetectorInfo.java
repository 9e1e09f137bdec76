package cymenia.parser.railsys7.infrastructure.info;

/**
 * A track vacancy detector; it becomes a route releasing point.
 */
public class TrackVacancyDetectorInfo extends ObjectInfo {

	public TrackVacancyDetectorInfo(String id, String refNodeId) {
		super(id, refNodeId);
	}
}
