package ml.supervise;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SupervisedLearning {

	class PartialDerivativeCalculator implements Callable<Double> {
		private int index;

		PartialDerivativeCalculator(int index) {
			this.index = index;
		}

		public Double call() throws Exception {
			// Calculate partial derivative
			double[] tempParameters = Arrays.copyOf(parameters, parameters.length);
			tempParameters[index] = tempParameters[index] + getDelta(index);
			partialDerivatives[index] = (calcualteCost(tempParameters) - cost) / getDelta(index);
			return null;
		}

	}

	/**
	 * Constructor
	 * 
	 * @param data
	 * @param xDim
	 * @param yDim
	 * @param parameters
	 */
	public SupervisedLearning(List<TrainingData> data, int xDim, int yDim, double[] parameters) {
		this.xDimension = xDim;
		this.yDimension = yDim;
		this.trainingData = data;

		this.parameters = parameters;
		this.partialDerivatives = new double[parameters.length];

		this.learningRates = new double[parameters.length];
		for (int i = 0; i < learningRates.length; i++) {
			learningRates[i] = 0.001;
		}
	}

	/**
	 * Does learning
	 */
	public void learn(double convergenceCost) {

		int round = 1;
		cost = calcualteCost(parameters);
		System.out.println(cost);
		double[] lastPartialDerivatives = new double[parameters.length];

		/*
		 * Continue learning if there is no convergence yet.
		 */
		while (cost > convergenceCost && round <= maxRound) {

			// create a thread pool with one thread per parameter
			ExecutorService pool = Executors.newFixedThreadPool(parameters.length);
			for (int i = 0; i < parameters.length; i++) {
				pool.submit(new PartialDerivativeCalculator(i));
			}
			pool.shutdown();
			try {
				pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			adjustParameterWithRPROP(lastPartialDerivatives);

			// Calculate new cost
			cost = calcualteCost(parameters);
			System.out.println(round + ": " + cost + " LearningRate: [" + "0: " + learningRates[0] + " Delta:"
					+ getDelta(0) + "]" + "[" + "1: " + learningRates[1] + " Delta:" + getDelta(1) + "]" + "[" + "2: "
					+ learningRates[2] + " Delta:" + getDelta(2) + "]" + "[" + "3: " + learningRates[3] + " Delta:"
					+ getDelta(3));

			for (int i = 0; i < partialDerivatives.length; i++) {
				lastPartialDerivatives[i] = partialDerivatives[i];
			}

			// Increase the round number by one
			round++;
		}

		for (int i = 0; i < parameters.length; i++) {
			System.out.println(parameters[i]);
		}

	}

	public double getDelta(int index) {
		double min = 0.00001;
		double max = 10;
		double delta = 0.0001 * Math.abs(parameters[index]);
		if (delta > max) {
			delta = max;
		}
		if (delta < min) {
			delta = min;
		}
		delta = 0.0000001;
		return delta;
	}

	public final double[] getLearningRates() {
		return learningRates;
	}

	public final void setLearningRate(double[] learningRates) {
		this.learningRates = learningRates;
	}

	public final void setMaxRound(int maxRound) {
		this.maxRound = maxRound;
	}

	private void adjustParameterWithRPROP(double[] lastDerivatives) {
		float increaseFactor = 1.2f;
		float decreaseFactor = 0.8f;
		double maxLR = 1.0;
		double minLR = 0.00001;

		for (int i = 0; i < partialDerivatives.length; i++) {

			if (partialDerivatives[i] * lastDerivatives[i] < 0) {

				// If the derivative changes its sign between two iterations, it hints that last time an
				// minimum is passed. Thus we shall turn around and decrease the learning rate.
				double newPara = parameters[i] + learningRates[i] * lastDerivatives[i];
				parameters[i] = newPara;
				learningRates[i] = learningRates[i] * decreaseFactor;

				// Can't get < some limit
				if (learningRates[i] < minLR) {
					learningRates[i] = minLR;
				}

			} else {

				// If the derivative keeps its sign, we should keep on moving and increase the learning rate
				if (partialDerivatives[i] * lastDerivatives[i] > 0) {
					learningRates[i] = learningRates[i] * increaseFactor;

					// Can't get > some limit
					if (learningRates[i] > maxLR) {
						learningRates[i] = maxLR;
					}
				}

				// Adjust parameter with multiplying the learning rate.
				double newPara = parameters[i] - learningRates[i] * partialDerivatives[i];
				parameters[i] = newPara;
			}
		}

	}

	/**
	 * Defines the model function. The input of this function is x, and the output is an array of yDimension values.
	 * 
	 * @param x
	 * @param parameters
	 * @return
	 */
	private double[] function(double x, double[] parameters) {
		double[] y = new double[yDimension];

		y[0] = parameters[0] * Math.pow(parameters[2], 2) / ((x * x + Math.pow(parameters[3], 2))
				* (x * x + Math.pow(parameters[2], 2)));
		y[1] = parameters[1] * Math.pow(parameters[2], 2) / ((x * x + Math.pow(parameters[3], 2))
				* (x * x + Math.pow(parameters[2], 2)));

		return y;
	}

	/**
	 * Calculates the cost with current parameters
	 */
	private double calcualteCost(double[] parameters) {
		double error = 0;

		for (TrainingData entry : trainingData) {
			double[] currentY = function(entry.getX()[0], parameters);
			for (int i = 0; i < yDimension; i++) {
				error += Math.pow(currentY[i] - entry.getY()[i], 2);
			}
		}

		return 0.5 * error / trainingData.size();
	}

	private int maxRound = 100000;
	private int xDimension;
	private int yDimension;
	private List<TrainingData> trainingData;
	private double cost;
	private double[] parameters;
	private double[] partialDerivatives;
	private double[] learningRates;

}
