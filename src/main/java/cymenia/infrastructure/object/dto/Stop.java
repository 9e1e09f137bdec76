package cymenia.infrastructure.object.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * The Class Stop represents a Stop object.
 */
public class Stop extends InfrastructureObject implements IOperationalPoint {

	private static final long serialVersionUID = 1L;
	
	/** The track */
	private String trackId;
	
	/**
	 * Creates a new Stop
	 * 
	 * @param id the id
	 * @param trackId the track id
	 * @param positions the positions
	 * @return the stop
	 */
	public static Stop createStop(Integer id, String trackId, List<RelativePosition> positions) {
		return new Stop(id, trackId, positions);
	}
	
	/**
	 * Instantiates a new stop.
	 *
	 * @param id the id
	 * @param trackId the track
	 * @param position the position
	 */
	protected Stop(Integer id, String trackId, RelativePosition position) {
		super(id, false, position);
		this.trackId = trackId;
	}
	
	/**
	 * Instantiates a new stop.
	 *
	 * @param id the id
	 * @param trackId the track
	 * @param positions the positions
	 */
	protected Stop(Integer id, String trackId, List<RelativePosition> positions) {
		super(id, false, positions);
		this.trackId = trackId;
	}

	/**
	 * Gets the track Id
	 * 
	 * @return the track
	 */
	@Override
	public String getTrackId() {
		return this.trackId;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Stop: ");
		sb.append(getElement().getStation().toString());
		sb.append(".");
		sb.append(this.trackId);
		return sb.toString();
	}
}
