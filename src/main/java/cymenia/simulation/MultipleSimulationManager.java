/*
 * Runs a batch of disturbed simulation runs in parallel and compares each run's delays with a
 * baseline run without disturbances. Calling start builds one disturbance set per run from the
 * timetable's trips, hands each set to its own SingleSimulationManager, and runs them all in a
 * fixed thread pool. Once every run has finished, each run's delay logger is compared with the
 * given baseline logger, and the result is stored by run index in the loggers array. When no
 * disturbance definitions were supplied, start does nothing.
 */
package cymenia.simulation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cymenia.dispatching.DispatchingSystem;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.infrastructure.InfrastructureSimulator;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Time;

public class MultipleSimulationManager {

	private IInfrastructureServiceUtility ifServiceUtility;
	private IRollingStockServiceUtility rsServiceUtility;
	private ITimetableServiceUtility ttServiceUtility;

	private InfrastructureSimulator infrastructureSimulator;

	private DispatchingSystem dispatching;
	
	private int status = SingleSimulationManager.INACTIVE;

	/**
	 * Each call builds a new, separate manager; nothing is shared between instances.
	 */
	public static MultipleSimulationManager getInstance(
			IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility,
			ITimetableServiceUtility ttServiceUtility,
			List<DisturbanceDefinition> distrubanceDefinitions, int size) {
		return new MultipleSimulationManager(ifServiceUtility, 
				rsServiceUtility, ttServiceUtility, distrubanceDefinitions, size);
	}

	private MultipleSimulationManager(
			IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility,
			ITimetableServiceUtility ttServiceUtility,
			Collection<DisturbanceDefinition> distrubanceDefinitions, int size) {
		this.ifServiceUtility = ifServiceUtility;
		this.rsServiceUtility = rsServiceUtility;
		this.ttServiceUtility = ttServiceUtility;
		this.distrubanceDefinitions = distrubanceDefinitions;
		this.size = size;
		// The array is sized once here, and its slots stay null until start fills them.
		loggers = new DelayLogger[this.size];
	}

	public void setDispatchingSystem(DispatchingSystem dispatchingSystem) {
		dispatching = dispatchingSystem;
	}
	
	public DispatchingSystem getDispatchingSystem(){
		return this.dispatching;
	}
	
	public int getStatus(){
		return status;
	}
	
	public void start(DelayLogger loggerWithoutDisturbance) {
		start(null, null, loggerWithoutDisturbance);
	}

	/**
	 * The trip window is used only when both from and to are non-null; otherwise all trips are
	 * used. In both cases from and to are passed unchanged to each simulator.
	 */
	public void start(Time from, Time to, DelayLogger loggerWithoutDisturbance) {

		if (distrubanceDefinitions != null) {
			if (from != null && to != null) {
				disturbanceGenerator = new DisturbanceGenerator(
						ttServiceUtility.getTimetableService().findAllTrips(
								from, to), distrubanceDefinitions, size);
			} else {
				disturbanceGenerator = new DisturbanceGenerator(
						ttServiceUtility.getTimetableService().findAllTrips(),
						distrubanceDefinitions, size);
			}
			// This must run before getDisturbances(i) is called in the loop below.
			disturbanceGenerator.buildDisturbances();

			// There is one thread per run, so all runs proceed at once; a size of zero makes
			// newFixedThreadPool throw IllegalArgumentException.
			ExecutorService pool = Executors.newFixedThreadPool(size);

			Collection<Future<?>> futures = new LinkedList<Future<?>>();

			SingleSimulationManager[] simulators = new SingleSimulationManager[size];
			for (int i = 0; i < size; i++) {
				simulators[i] = SingleSimulationManager.getInstance(
						ifServiceUtility, rsServiceUtility, ttServiceUtility,
						disturbanceGenerator.getDisturbances(i));
				simulators[i].setTimePeriod(from, to);
				futures.add(pool.submit(simulators[i]));
			}
			// Already submitted runs still complete; only new submissions are refused.
			pool.shutdown();
			// Results are read only after every future has been waited on. A failed run prints its
			// stack trace, and the loop goes on to the next run.
			for (Future<?> future : futures) {
				try {
					future.get();
				} catch (InterruptedException e) {
					// asked to stop waiting: keep the thread's flag and build no results
					Thread.currentThread().interrupt();
					return;
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			for (int i = 0; i < size; i++) {
				// A run with no logger leaves its slot unchanged, which is null on the first
				// start.
				if (simulators[i].getDelayLogger() != null) {
					loggers[i] = simulators[i].getDelayLogger()
							.getComparedDelayLogger(loggerWithoutDisturbance);
				}
			}
		}
	}

	/**
	 * This returns the internal array itself, not a copy.
	 */
	public DelayLogger[] getLoggers() {
		return loggers;
	}

	public void stop() {

	}

	public final InfrastructureSimulator getInfrastructureSimulator() {
		return infrastructureSimulator;
	}

	/* Simulation parameters */
	protected DisturbanceGenerator disturbanceGenerator;
	/**
	 * The constructor always overwrites this default.
	 */
	private int size = 100;
	private Collection<DisturbanceDefinition> distrubanceDefinitions;
	private DelayLogger[] loggers;

}
