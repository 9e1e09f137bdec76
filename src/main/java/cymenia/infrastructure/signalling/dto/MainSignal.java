package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * The Class MainSignal represents a main signal, which begins and ends routes.
 */
public class MainSignal extends AbstractSignal {

	private static final long serialVersionUID = 1L;

	/** Whether the signal stands at a buffer stop */
	private boolean prellbock;

	/**
	 * Instantiates a new main signal.
	 *
	 * @param id the id
	 * @param positions the positions
	 */
	protected MainSignal(Integer id, List<RelativePosition> positions) {
		super(id, positions);
	}

	/**
	 * Marks the signal as standing at a buffer stop ("Prellbock")
	 */
	public void setPrellbock() {
		this.prellbock = true;
	}

	@Override
	public String toString() {
		return super.toString() + (prellbock ? " (Prellbock)" : "");
	}
}
