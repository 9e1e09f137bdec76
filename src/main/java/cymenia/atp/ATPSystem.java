package cymenia.atp;

/**
 * Automatic train protection systems of the lines and the rolling stock.
 */
public enum ATPSystem {
	PZB, LZB, ETCS2
}
