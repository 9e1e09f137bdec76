package cymenia.infrastructure.path.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Coordinate;
import cymenia.units.Length;

/**
 * The Interface IEdge is a directed stretch of a path.
 */
public interface IEdge {

	/**
	 * Gets the start position
	 * 
	 * @return the start position
	 */
	public RelativePosition getStartPosition();

	/**
	 * Gets the end position
	 * 
	 * @return the end position
	 */
	public RelativePosition getEndPosition();

	/**
	 * Gets the length
	 * 
	 * @return the length
	 */
	public Length getLength();

	/**
	 * Gets how this edge and the other edge overlap in space
	 * 
	 * @param edge the other edge
	 * @return the overlap type
	 */
	public OverlapType getOverlapType(IEdge edge);

	/**
	 * Gets the coordinates of the edge, from its start to its end
	 * 
	 * @return the coordinates
	 */
	public List<Coordinate> getCoordinates();
}
