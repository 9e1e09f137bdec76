package cymenia.parser.railsys7.infrastructure.info;

import cymenia.units.Length;

/**
 * An object read from the infrastructure file: it sits on the node {@link #getId()} and acts for trains that move
 * from the neighbouring node {@link #getRefNodeId()} to it.
 */
public interface IObjectInfo {

	public String getId();

	public String getRefNodeId();

	/**
	 * @return the track the object lies on, or null if it lies at a port of the junction named by the reference node
	 */
	public TrackInfo getTrackInfo();

	/**
	 * @return the distance of the node from port 1 of the track
	 */
	public Length getLength();

	/**
	 * @return true if the object acts in the direction port 2 to port 1 of the track
	 */
	public boolean isReverse();

	public void setPlacement(TrackInfo trackInfo, Length length, boolean reverse);
}
