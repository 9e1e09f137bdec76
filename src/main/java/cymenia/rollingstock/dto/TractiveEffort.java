package cymenia.rollingstock.dto;

import cymenia.units.Force;
import cymenia.units.Velocity;

/**
 * {@code TractiveEffort} defines a discrete relation between force and
 * adjacent speed value.
 */
public class TractiveEffort {

	/**
	 * Initialise a {@code TractiveEffort} by speed and force range value of a curve part. 
	 * 
	 * @param startV
	 *            start speed 
	 * @param endV
	 *            end speed 
	 * @param startF
	 *            linear tractive effort at start speed
	 * @param endF
	 *            linear tractive effort at end speed
	 */
	public TractiveEffort(Velocity startV, Velocity endV, Force startF,
			Force endF) {

		this.startV = startV;
		this.endV = endV;
		this.startF = startF;
		this.endF = endF;
	}

	/**
	 * Speed value of tractive effort.
	 * 
	 * @return starting speed
	 */
	public Velocity getStartV() {
		return startV;
	}

	/**
	 * Speed value of tractive effort.
	 * 
	 * @return end speed
	 */
	public Velocity getEndV() {
		return endV;
	}

	/**
	 * Force value of tractive effort at starting speed.
	 * 
	 * @return starting force
	 */
	public Force getStartF() {
		return startF;
	}

	/**
	 * Force value of tractive effort at end speed.
	 * 
	 * @return end force
	 */
	public Force getEndF() {
		return endF;
	}

	private Velocity startV;
	private Velocity endV;
	private Force startF;
	private Force endF;
}
