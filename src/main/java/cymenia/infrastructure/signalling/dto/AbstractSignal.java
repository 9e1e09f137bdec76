package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;

/**
 * The Class AbstractSignal is the base of the signals. A signal acts only in the direction of its positions.
 */
public abstract class AbstractSignal extends InfrastructureObject implements ISignal {

	private static final long serialVersionUID = 1L;

	/** The name */
	private String name;

	/**
	 * Creates a new signal of the given type
	 * 
	 * @param id the id
	 * @param positions the positions
	 * @param type 1 main signal, 2 distant signal, 4 shunting signal, any other value another signal
	 * @return the signal
	 */
	public static AbstractSignal createSignal(Integer id, List<RelativePosition> positions, int type) {
		switch (type) {
		case 1:
			return new MainSignal(id, positions);
		case 2:
			return new DistantSignal(id, positions);
		case 4:
			return new ShuntingSignal(id, positions);
		default:
			return new OtherSignal(id, positions);
		}
	}

	/**
	 * Instantiates a new signal.
	 *
	 * @param id the id
	 * @param positions the positions
	 */
	protected AbstractSignal(Integer id, List<RelativePosition> positions) {
		super(id, false, positions);
	}

	/**
	 * Sets the name
	 * 
	 * @param name the name
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + name;
	}

	/**
	 * A distant signal
	 */
	private static class DistantSignal extends AbstractSignal implements IDistantSignal {

		private static final long serialVersionUID = 1L;

		private DistantSignal(Integer id, List<RelativePosition> positions) {
			super(id, positions);
		}
	}

	/**
	 * A shunting signal
	 */
	private static class ShuntingSignal extends AbstractSignal {

		private static final long serialVersionUID = 1L;

		private ShuntingSignal(Integer id, List<RelativePosition> positions) {
			super(id, positions);
		}
	}

	/**
	 * Any other signal
	 */
	private static class OtherSignal extends AbstractSignal {

		private static final long serialVersionUID = 1L;

		private OtherSignal(Integer id, List<RelativePosition> positions) {
			super(id, positions);
		}
	}
}
