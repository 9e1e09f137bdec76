package cymenia.infrastructure.object.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * The Class StationBorder marks the border of a station. Its element belongs to the station.
 */
public class StationBorder extends InfrastructureObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new StationBorder
	 * 
	 * @param id the id
	 * @param positions the positions
	 * @return the station border
	 */
	public static StationBorder createStationBorder(Integer id, List<RelativePosition> positions) {
		return new StationBorder(id, positions);
	}

	/**
	 * Instantiates a new station border.
	 *
	 * @param id the id
	 * @param positions the positions
	 */
	private StationBorder(Integer id, List<RelativePosition> positions) {
		super(id, true, positions);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("StationBorder: ");
		sb.append(getElement().getStation());
		sb.append(".");
		sb.append(getElement().getName());
		return sb.toString();
	}
}
