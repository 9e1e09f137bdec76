package cymenia.rollingstock.dto;

/**
 * A unit definition as a part of a train definition, together with the
 * information whether the part is reversed.
 * 
 * @param <D>
 *            type of the definition
 * @param <R>
 *            type of the reverse flag
 */
public class UnitDefinitionReversePair<D, R> {

	public UnitDefinitionReversePair(D definition, R isReversed) {
		this.definition = definition;
		this.isReversed = isReversed;
	}

	public D getDefinition() {
		return definition;
	}

	public R isReversed() {
		return isReversed;
	}

	private D definition;
	private R isReversed;
}
