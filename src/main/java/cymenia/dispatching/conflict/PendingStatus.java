package cymenia.dispatching.conflict;

/**
 * Reason for which a train is pending on its resource request.
 */
public enum PendingStatus {
	NONE, OCCUPANCY, DEADLOCK, DISPATCHING
}
