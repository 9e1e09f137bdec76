package cymenia.infrastructure.object.dto;

/**
 * The Interface IOperationalPoint is an object that the timetable refers to by its station track. Every
 * implementation is an InfrastructureObject.
 */
public interface IOperationalPoint {

	/**
	 * Gets the track Id
	 * 
	 * @return the track
	 */
	public String getTrackId();
}
