package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.IOperationalPoint;

/**
 * The Class OperationalPointMainSignal represents a main signal that is also an operational point of a station
 * track.
 */
public class OperationalPointMainSignal extends MainSignal implements IOperationalPoint {

	private static final long serialVersionUID = 1L;

	/** The track */
	private String trackId;

	/**
	 * Instantiates a new operational point main signal.
	 *
	 * @param id the id
	 * @param trackId the track id
	 * @param positions the positions
	 */
	public OperationalPointMainSignal(Integer id, String trackId, List<RelativePosition> positions) {
		super(id, positions);
		this.trackId = trackId;
	}

	@Override
	public String getTrackId() {
		return trackId;
	}

	@Override
	public String toString() {
		return super.toString() + " at " + getElement().getStation() + "." + trackId;
	}
}
