package cymenia.dispatching.conflict;

/**
 * Kind of a conflict that keeps a resource request pending.
 */
public enum ConflictType {
	NONE, OCCUPANCY, DEADLOCK
}
