package cymenia.infrastructure.path.dto;

/**
 * How two edges (or two resources) overlap in space.
 */
public enum OverlapType {
	/** No overlap */
	NONE,
	/** The same direction on the same stretch, or the same junction link */
	FOLLOWING,
	/** Opposite directions on the same stretch */
	OPPOSING,
	/** Junction links leaving the same port */
	EXITING,
	/** Junction links entering the same port */
	MERGING,
	/** Other links of the same junction */
	CROSSING,
	/** Not yet known: only the overlap in time is asked for */
	UNKNOWN
}
