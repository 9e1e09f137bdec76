/*
 * Fits the probability and parameters of disturbance distributions so that simulated delays match
 * target delay loggers. initialize() runs the timetable once without disturbances to get a
 * reference logger and a CalibrationEvaluator, then flattens every definition that has a
 * distribution into one parameter list: its probability, then each parameter divided by its
 * maximum. calibrate() then loops: it estimates a finite-difference partial derivative for each
 * parameter with its own batch of simulations, adjusts the parameters with an RPROP-style step
 * size per parameter, rebuilds the definitions and reruns them. The loop stops at the convergence
 * cost or after maxRound rounds. initialize() must succeed first, because it sets the evaluator,
 * parameters and rate arrays that the loop uses.
 */
package cymenia.simulation.calibration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.MultipleSimulationManager;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Time;
import cymenia.util.random.DistributionDefinition;

public class Calibrator
{
	// Factory method
	public static Calibrator getInstance(IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility,
			List<DisturbanceDefinition> distrubanceDefinitions, DelayLogger[] target)
	{
		return new Calibrator(ifServiceUtility, rsServiceUtility, ttServiceUtility, distrubanceDefinitions, target);
	}

	
	private Calibrator(IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility,
			List<DisturbanceDefinition> distrubanceDefinitions, DelayLogger[] target)
	{
		this.infraServiceUtility = ifServiceUtility;
		this.rollingStockServiceUtility = rsServiceUtility;
		this.timetableServiceUtility = ttServiceUtility;
		this.distrubanceDefinitions = distrubanceDefinitions;
		this.target = target;
	}
	
	
	public void calibrate(Time from, Time to, double convergenceCost)
	{
		// initialize
		if (!initialize(from, to))
		{
			// Fails only when the undisturbed run gives no delay logger.
			System.out.println("Failed in initializing calibrator");
			return;
		}
		
		MultipleSimulationManager simulator =
				getMultipleSimulationManager(this.distrubanceDefinitions);
		simulator.start(from, to, loggerWithoutDisturbance);
		
		Date currentRealTime = new Date();
		double cost = evaluator.log(currentRealTime, simulator.getLoggers(), this.distrubanceDefinitions);
		// Starts at zero, so in the first round every product is zero and
		// adjustParametersWithRPROP takes its plain-gradient branch.
		double[] lastPartialDerivatives = new double[this.parameters.size()];
		int round = 1;
		// Calibrating
		while (cost > convergenceCost && round <= maxRound)
		{
			// calculate partial derivatives
			calculatePartialDerivatives(cost);
			// Adjusting parameters
			adjustParametersWithRPROP(lastPartialDerivatives);
			// run
			distrubanceDefinitions = this.generateDisturbanceDefinitions(parameters, distrubanceDefinitions);
			simulator = getMultipleSimulationManager(distrubanceDefinitions);
			simulator.start(from, to, loggerWithoutDisturbance);
			currentRealTime = new Date();
			cost = evaluator.log(currentRealTime, simulator.getLoggers(), this.distrubanceDefinitions);
			
			// Copied after the adjustment so that the next round compares its derivative signs
			// with this round's.
			for (int i=0; i<this.partialDerivatives.length; i++)
				lastPartialDerivatives[i] = this.partialDerivatives[i];
			round++;
		}
	}
	
	private boolean initialize(Time from, Time to)
	{
		// create timetable simulator
		SingleSimulationManager timetableSimulator = SingleSimulationManager.getInstance
				(infraServiceUtility, rollingStockServiceUtility, timetableServiceUtility);
		timetableSimulator.setTimePeriod(from, to);
		// run without disturbances to get the reference logger
		timetableSimulator.run();
		this.loggerWithoutDisturbance = timetableSimulator.getDelayLogger();
		
		if (this.loggerWithoutDisturbance == null)
			return false;
		
		// The evaluator needs the trains of this undisturbed run to group trips. Its constructor
		// also logs the target statistics once.
		this.evaluator = new CalibrationEvaluator(target, timetableSimulator.getTrainSimulators());
		this.from = from;
		this.to = to;
		this.parameters = generateParameters(this.distrubanceDefinitions);
		this.learningRates = new double[this.parameters.size()];
		this.partialDerivatives = new double[this.parameters.size()];
		// Each rate starts at 0.001, the same as the floor used in adjustParametersWithRPROP.
		for (int i=0; i<this.learningRates.length; i++)
			this.learningRates[i] = 0.001;
		return true;
	}
	
	private MultipleSimulationManager getMultipleSimulationManager(List<DisturbanceDefinition> distrubanceDefinitions)
	{
		return MultipleSimulationManager.getInstance(
						infraServiceUtility, rollingStockServiceUtility, timetableServiceUtility,
						distrubanceDefinitions, size);
	}
	
	private void calculatePartialDerivatives(double currentCost)
	{
		MultipleSimulationManager[] simulators = new MultipleSimulationManager[this.parameters.size()];
		// the definition of parameter i, which has its probability and then its distribution's
		// parameters, and the index of the next definition's first parameter
		int definitionIndex = -1;
		int nextDefinitionStart = 0;
		for (int i=0; i<this.parameters.size(); i++)
		{
			List<Double> deltaParameters = new ArrayList<Double>();
			deltaParameters.addAll(this.parameters);
			// The step moves backwards when moving forwards would pass 1.0. For example, 0.97 is
			// probed at 0.92, and the derivative then divides by -0.05.
			double appliedDelta = this.parameters.get(i)+delta>1.0? -1*delta : delta;
			deltaParameters.set(i, this.parameters.get(i)+appliedDelta);
			List<DisturbanceDefinition> deltaDefinitions = this.generateDisturbanceDefinitions(deltaParameters, this.distrubanceDefinitions);
			simulators[i] = getMultipleSimulationManager(deltaDefinitions);
			simulators[i].start(from, to, loggerWithoutDisturbance);
			Double cost = evaluator.calculateCostsForOperationalSimulation(simulators[i].getLoggers(), false);
			this.partialDerivatives[i] = (cost-currentCost)/ appliedDelta;
			
			// Follows which definition parameter i belongs to, for the printout. With definitions
			// holding 2 and 1 parameters, slots 0-2 belong to definition 0 and slots 3-4 to
			// definition 1; at i=3 the index becomes 1 and the next start becomes 5.
			if (i == nextDefinitionStart)
				nextDefinitionStart += deltaDefinitions.get(++definitionIndex).getDistributionDef().getParameters().size() + 1;
			StringBuffer sb = new StringBuffer();
			sb.append(i+"th-para: " + this.parameters.get(i) + " deltpara: " + deltaParameters.get(i));
			sb.append(System.lineSeparator());
			sb.append("Value:" + distrubanceDefinitions.get(definitionIndex));
			sb.append(System.lineSeparator());
			sb.append("Delta: " + deltaDefinitions.get(definitionIndex));
			sb.append(System.lineSeparator());
			sb.append(i+"th-partialDerivatives: " + this.partialDerivatives[i] +
						" cost: " + cost + "; currentcost: " + currentCost
						+ "; delta:" + appliedDelta);
			sb.append(System.lineSeparator());
			System.out.println(sb.toString());
		}
	}
	
	
	
	/**
	 * Generate Parameters
	 */
	private List<Double> generateParameters(List<DisturbanceDefinition> distrubanceDefinitions)
	{
		List<Double> parameters = new ArrayList<Double>();
		for (DisturbanceDefinition def : distrubanceDefinitions)
		{
			if (def.getDistributionDef() != null)
			{
				// The probability is stored unscaled; only the distribution parameters are divided
				// by their maxima, so the values are treated as lying in 0..1.
				parameters.add(def.getDistributionDef().getProbability());
				for (int i=0; i<def.getDistributionDef().getParameters().size(); i++)
				{
					// Normalize by the maximum parameter value
					double normalizedValue = def.getDistributionDef().getParameters().get(i)
							/ def.getDistributionDef().getMaxParameter(i);
					parameters.add(normalizedValue);
				}
			}
		}
		return parameters;
	}
	
	/**
	 * Generate Disturbance Definitions
	 */
	private List<DisturbanceDefinition> generateDisturbanceDefinitions(List<Double> parameters, List<DisturbanceDefinition> refDefs)
	{
		
		List<DisturbanceDefinition> defs = new ArrayList<DisturbanceDefinition>();
		int indexStart = 0;
		// Walks the definitions in the same order as generateParameters and skips the same ones
		// without a distribution, so indexStart lines up with the flat list. Definitions without a
		// distribution are not copied into the result.
		for (DisturbanceDefinition def : distrubanceDefinitions)
		{
			if (def.getDistributionDef() != null)
			{
				List<Double> defParameters = new ArrayList<Double>();
				double probability = parameters.get(indexStart);
				
				// De-normalize
				for (int i=1; i<=def.getDistributionDef().getParameters().size(); i++)
				{
					double deNormalizedValue = parameters.get(indexStart+i)
							* def.getDistributionDef().getMaxParameter(i-1);
					defParameters.add(deNormalizedValue);
				}
				
				DistributionDefinition distributionDef = new DistributionDefinition(
										def.getDistributionDef().getType(), probability, defParameters);
				
				defs.add(new DisturbanceDefinition(def.getType(), distributionDef,
												   def.getTrainClassGroup(), def.getStartStation()));
				// Moves past this definition's probability and parameters. For example, a
				// definition with 2 parameters uses slots k..k+2, so the next one starts at k+3.
				indexStart += def.getDistributionDef().getParameters().size() + 1;
			}
		}
		return defs;
	}
	
	
	/**
	 * Adjust Parameters
	 */
	private void adjustParametersWithRPROP(double[] lastDerivatives)
	{
		float increaseFactor = 1.2f;
		float decreaseFactor = 0.8f;
		float max = 1.0f;
		float min = 0.001f;
		for (int i=0; i<partialDerivatives.length; i++)
		{
			// Same sign as last round: the rate grows by 1.2, up to 1.0, and a gradient step is
			// taken and clamped. For example, a rate of 0.001 becomes 0.0012.
			if (partialDerivatives[i] * lastDerivatives[i] > 0)
			{
				this.learningRates[i] = Math.min((learningRates[i] * increaseFactor), max);
				double newPara = this.CorrectParameter(this.parameters.get(i) - learningRates[i] * partialDerivatives[i]);
				this.parameters.set(i, newPara);
			}
			else if (partialDerivatives[i] * lastDerivatives[i] < 0)
			{
				// Sign change: adding rate times the last derivative undoes the previous step with
				// the current rate. The result is kept only if it lies in (0, 1]. The rate then
				// shrinks by 0.8, down to 0.001.
				double newPara = this.parameters.get(i) + learningRates[i] * lastDerivatives[i];
				if(newPara > 0 && newPara <= 1.0)
					this.parameters.set(i, newPara);
				
				this.learningRates[i] = Math.max(learningRates[i] * decreaseFactor, min);
			}
			else if (partialDerivatives[i] * lastDerivatives[i] == 0)
			{
				double newPara = this.CorrectParameter(this.parameters.get(i) - learningRates[i] * partialDerivatives[i]);
				this.parameters.set(i, newPara);
			}
		}
	}
	
	/**
	 * Moves out-of-range values to just inside the range. For example, -0.2 becomes 0.01, 1.3
	 * becomes 0.99, and 0.0 and 1.0 stay as they are.
	 */
	private double CorrectParameter(double para)
	{
		double newPara = para;
		if (newPara < 0)
			newPara = 0.01;
		if (newPara > 1.0)
			newPara = 0.99;
		return newPara;
	}
	
	
	private IInfrastructureServiceUtility infraServiceUtility;
	private IRollingStockServiceUtility rollingStockServiceUtility;
	private ITimetableServiceUtility timetableServiceUtility;
	private List<DisturbanceDefinition> distrubanceDefinitions;
	private List<Double> parameters;
	private double[] learningRates;
	private double[] partialDerivatives;
	private DelayLogger loggerWithoutDisturbance;
	private DelayLogger[] target;
	
	private Time from;
	private Time to;
	private CalibrationEvaluator evaluator;
	
	/**
	 * Finite-difference step in the normalized parameter space used by
	 * calculatePartialDerivatives.
	 */
	private double delta = 0.05;
	/**
	 * Passed as the last argument to every MultipleSimulationManager.getInstance call.
	 */
	private int size = 50;
	/**
	 * Upper bound on calibration rounds when the convergence cost is never reached.
	 */
	private int maxRound = 1000;

}
