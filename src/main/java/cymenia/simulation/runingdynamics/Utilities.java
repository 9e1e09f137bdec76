package cymenia.simulation.runingdynamics;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.timetable.dto.TripSection;

/**
 * Utilities of the running dynamics.
 */
public class Utilities {

	/**
	 * Create the running dynamics calculator of a train. Every call returns a new
	 * instance, since each simulation gives its own disturbances to it.
	 * 
	 * @param trainDefinition
	 *            definition of the train
	 * @param tripSection
	 *            trip section the train runs
	 * @return a new {@link MinEnergyRDC}
	 */
	public static IRunningDynamicCalculator getCalculator(TrainDefinition trainDefinition, TripSection tripSection) {
		return new MinEnergyRDC(trainDefinition, tripSection);
	}

	private Utilities() {
	}
}
