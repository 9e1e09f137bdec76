package cymenia.timetable.service;

/**
 * Access to the timetable services.
 * 
 */
public interface ITimetableServiceUtility {

	ITimetableService getTimetableService();

}
