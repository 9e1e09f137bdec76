package cymenia.infrastructure.object.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * The Class MeasurementPoint represents a timing point: an operational point where trains pass without stopping.
 */
public class MeasurementPoint extends Stop {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new MeasurementPoint
	 * 
	 * @param id the id
	 * @param trackId the track id
	 * @param positions the positions
	 * @return the measurement point
	 */
	public static MeasurementPoint createMeasurementPoint(Integer id, String trackId, List<RelativePosition> positions) {
		return new MeasurementPoint(id, trackId, positions);
	}

	/**
	 * Instantiates a new measurement point.
	 *
	 * @param id the id
	 * @param trackId the track
	 * @param positions the positions
	 */
	protected MeasurementPoint(Integer id, String trackId, List<RelativePosition> positions) {
		super(id, trackId, positions);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("MeasurementPoint: ");
		sb.append(getElement().getStation().toString());
		sb.append(".");
		sb.append(getTrackId());
		return sb.toString();
	}
}
