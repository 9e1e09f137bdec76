/*
 * Describes a random delay distribution, either exponential or Weibull, with a probability and a
 * parameter list, and draws disturbance durations from the inverse-transform generators. The
 * number of parameters must match the type: one for exponential and two for Weibull, or generation
 * returns null or zero. The static maxDisturbanceInSecond caps batch samples and sets the per-type
 * upper bounds for the parameters.
 */
package cymenia.util.random;

import java.util.ArrayList;
import java.util.List;

import cymenia.units.Duration;

public class DistributionDefinition {
	
	/**
	 * The mean delay is stored in seconds, the same unit the generators' results are read in.
	 */
	public static DistributionDefinition getExpotentialInstance(double probability, Duration meanDelays){
		List<Double> parameters = new ArrayList<Double>();
		parameters.add(meanDelays.getTotalSecond());
		return new DistributionDefinition(DistributionType.EXPONENTIAL, probability, parameters);
	}

	public static DistributionDefinition getWeibullInstance(double probability, double alpha, double beta){
		List<Double> parameters = new ArrayList<Double>();
		parameters.add(alpha);
		parameters.add(beta);
		return new DistributionDefinition(DistributionType.WEIBULL, probability, parameters);		
	}
	
	private DistributionType type;
	private double probability;
	private List<Double> parameters;
	private List<Double> maxParameters;
	/**
	 * One hour. Changing it alters the batch cap for every instance, but changes maxParameters
	 * only for instances built afterwards.
	 */
	public static  double maxDisturbanceInSecond = 60d * 60d;

	public DistributionType getType() {
		return type;
	}

	public double getProbability() {
		return probability;
	}

	final public List<Double> getParameters() {
		return parameters;
	}

	final public double getMaxParameter(int index) {
		return maxParameters.get(index);
	}

	public DistributionDefinition(DistributionType type, double probability, List<Double> parameters){
		this.type = type;
		this.probability = probability;
		this.parameters = parameters;
		
		// maxParameters mirrors parameters by index: the exponential mean is bounded by
		// maxDisturbanceInSecond, and for Weibull the first parameter is bounded by 10 and the
		// second by maxDisturbanceInSecond.
		switch (this.type){
		case EXPONENTIAL:

			maxParameters = new ArrayList<Double>();
			maxParameters.add(maxDisturbanceInSecond);
			break;
		case WEIBULL:
			maxParameters = new ArrayList<Double>();
			maxParameters.add(10d);
			maxParameters.add(maxDisturbanceInSecond);
			break;
		}
	}
	
	// Generated disturbances are capped at maxDisturbanceInSecond
	public Duration[] createDisturbanceDuration(int size, int seed){
		// Returns null when the parameter count does not fit the type; e.g. an exponential sample
		// of 5,000 s becomes a 3,600 s Duration.
		switch (type){
		case EXPONENTIAL:			
			if (parameters.size() == 1){
				double[] seconds = InverseTransformerExponential.generateWithProbability(parameters.get(0), probability, seed, size);
				Duration[] disturbances = new Duration[size];				
				for (int i = 0; i < size; i++){
					disturbances[i] = Duration.fromTotalSecond(Math.min(maxDisturbanceInSecond, seconds[i]));
				}
				return disturbances;
			}
			break;
		case WEIBULL:
			if (parameters.size() == 2){
				double[] seconds = InverseTransformerWeibull.generateWithProbability(parameters.get(0), parameters.get(1), probability, seed, size);
				Duration[] disturbances = new Duration[size];				
				for (int i = 0; i < size; i++){
					disturbances[i] = Duration.fromTotalSecond(Math.min(maxDisturbanceInSecond, seconds[i]));
				}
				return disturbances;
			}
		}
		return null;
	}

	/**
	 * Only exponential definitions draw a value here; Weibull or a wrong parameter count yields a
	 * zero Duration, and values drawn here are not capped.
	 */
	public Duration getNextRandom(){
		switch (type){
		case EXPONENTIAL:			
			if (parameters.size() == 1){
				double second = InverseTransformerExponential.generateWithProbability(parameters.get(0), probability);
				return Duration.fromTotalSecond(second);
			}
		}
		return Duration.fromTotalSecond(0.0);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DistributionDefinition [type=").append(type).append(", probability=").append(probability).append(", parameters= ");
		// Each parameter is followed by " ,", including the last one.
		for (Double parameter: parameters){
			sb.append(parameter);
			sb.append(" ,");
		}
		sb.append("]");
		return sb.toString();
	}
}
