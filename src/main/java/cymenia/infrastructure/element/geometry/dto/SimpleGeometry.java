package cymenia.infrastructure.element.geometry.dto;

import java.io.Serializable;

import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * The Class SimpleGeometry gives a link its length and its maximum velocity.
 */
public class SimpleGeometry implements IGeometry, Serializable {

	private static final long serialVersionUID = 1L;

	/** The geometry of a link that has none yet */
	private static final SimpleGeometry NOT_INITIALIZED = new SimpleGeometry(Length.fromMeter(0),
			Velocity.fromMeterPerSecond(0));

	/** The length */
	private Length length;

	/** The maximum velocity */
	private Velocity maxVelocity;

	/**
	 * Gets the one geometry of a link that has none yet: zero length and zero velocity
	 * 
	 * @return the geometry
	 */
	public static SimpleGeometry NotInitialized() {
		return NOT_INITIALIZED;
	}

	/**
	 * Creates a new SimpleGeometry
	 * 
	 * @param length the length
	 * @param maxVelocity the maximum velocity
	 * @return the geometry
	 */
	public static SimpleGeometry create(Length length, Velocity maxVelocity) {
		return new SimpleGeometry(length, maxVelocity);
	}

	private SimpleGeometry(Length length, Velocity maxVelocity) {
		this.length = length;
		this.maxVelocity = maxVelocity;
	}

	@Override
	public Length getLength() {
		return length;
	}

	@Override
	public Velocity getMaxVelocity() {
		return maxVelocity;
	}

	@Override
	public String toString() {
		return "SimpleGeometry [" + length + ", " + maxVelocity + "]";
	}
}
