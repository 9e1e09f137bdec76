package cymenia.simulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.NoneDispatchingSystem;
import cymenia.dispatching.actions.MicroState;
import cymenia.dispatching.conflict.Conflict;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.disturbances.DisturbancesForSingleSimulation;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.totrain.AbstractEventToTrain;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.InfrastructureSimulator;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.TrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Coordinate;
import cymenia.units.Time;

/**
 * A SingleSimulationManager manages a single simulation process, including
 * initializing objects and processing events during simulation period.
 * <p>
 */
public class SingleSimulationManager implements IEventManager, Runnable {

	public static int INACTIVE = 0;
	// Starts when the SingleSimulationManager is instantiated and not yet
	// running

	public static int RUNNING = 1;
	// The SingleSimulationManager is running

	public static int TERMINATED = 2;
	// The SingleSimulationManager has stopped

	private IInfrastructureServiceUtility ifServiceUtility;
	private IRollingStockServiceUtility rsServiceUtility;
	private ITimetableServiceUtility ttServiceUtility;

	private Time time; // current simulation time

	private InfrastructureSimulator infrastructureSimulator;

	/**
	 * Creates an instance of SingleSimulationManager
	 * 
	 * @param ifServiceUtility
	 *            infrastructure service utility
	 * @param rsServiceUtility
	 *            rolling stock service utility
	 * @param ttServiceUtility
	 *            timetable service utility
	 * @return a new instance of SingleSimulationManager
	 */
	public static SingleSimulationManager getInstance(IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility) {
		return getInstance(ifServiceUtility, rsServiceUtility, ttServiceUtility, null);
	}

	/**
	 * Creates an instance of SingleSimulationManager
	 * 
	 * @param ifServiceUtility
	 *            infrastructure service utility
	 * @param rsServiceUtility
	 *            rolling stock service utility
	 * @param ttServiceUtility
	 *            timetable service utility
	 * @param disturbances
	 *            disturbances existing in the simulation
	 * @return a new instance of SingleSimulationManager
	 */
	public static SingleSimulationManager getInstance(IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility,
			DisturbancesForSingleSimulation disturbances) {

		return new SingleSimulationManager(ifServiceUtility, rsServiceUtility, ttServiceUtility, disturbances);
	}

	/**
	 * Constructs a SingleSimulationManager
	 * 
	 * @param ifServiceUtility
	 *            infrastructure service utility
	 * @param rsServiceUtility
	 *            rolling stock service utility
	 * @param ttServiceUtility
	 *            timetable service utility
	 * @param disturbances
	 *            disturbances existing in the simulation
	 */
	private SingleSimulationManager(IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility,
			DisturbancesForSingleSimulation disturbances) {

		this.ifServiceUtility = ifServiceUtility;
		this.rsServiceUtility = rsServiceUtility;
		this.ttServiceUtility = ttServiceUtility;
		this.disturbances = disturbances;
	}

	/**
	 * Sets the simulated time period
	 * 
	 * @param from
	 *            the time when the simulation begins, null if set unlimited
	 * @param to
	 *            the time when the simulation terminates, null if set unlimited
	 */
	public void setTimePeriod(Time from, Time to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * Sets the dispatching system in the simulation scope
	 * 
	 * @param dispatchingSystem
	 *            the dispatching system
	 */
	public void setDispatchingSystem(DispatchingSystem dispatchingSystem) {
		this.dispatching = dispatchingSystem;
	}

	/**
	 * Gets the dispatching system in the simulation scope
	 * 
	 * @return the dispatching system
	 */
	public DispatchingSystem getDispatchingSystem() {
		return this.dispatching;
	}

	/**
	 * Gets all the listeners in the simulation scope
	 * 
	 * @return all the listeners
	 */
	public Collection<EventListener> getListeners() {
		return Collections.unmodifiableCollection(eventListeners);
	}

	/**
	 * Gets the current status of the SingleSimulationManager
	 * 
	 * @return the status
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Start the simulation
	 * 
	 */
	public void run() {
		// initialize all
		initialize();

		// let train start moving according to timetable
		for (AbstractTrainSimulator trainSimulator : trainSimulators) {
			this.raiseEventToTrain(TrainStartEvent.create(trainSimulator.getTripSection().getStartTime(),
					trainSimulator));
		}

		this.time = Time.getInstance(0, 0, 0);
		this.status = RUNNING;

		// start simulation
		while (this.status == RUNNING) {
			if (isForceStop) {
				isForceStop = false;
				reset();
				break;
			}

			Time time = processNextScheduledEvents(this.time);

			if (time == null) {
				analyseDeadlocks();
				if (!this.infrastructureSimulator.processPendingRequest(this.time)) {
					this.status = SingleSimulationManager.TERMINATED;
				}
			} else
				this.time = time;
		}
		
		// delays are only logged when every train has completed its trip (status 3)
		boolean isFailed = false;
		for(AbstractTrainSimulator train : this.trainSimulators){
			if(train.getTrain().getStatus() != 3){
				isFailed = true;
				break;
			}
		}
		
		if(!isFailed){
			delayLogger = new DelayLogger(time);
			delayLogger.logDelays(trainSimulators);
		}
	}

	public void stop() {
		if(getStatus() == SingleSimulationManager.RUNNING)
			isForceStop = true;
		if(getStatus() == SingleSimulationManager.TERMINATED)
			reset();
	}

	private void reset() {
		this.status = INACTIVE;
		this.time = null;
		this.eventListeners.clear();
		this.infrastructureSimulator = null;
		this.dispatching.close();
	}

	public Map<Conflict, List<Conflict>> analyseDeadlocks() {
		return this.infrastructureSimulator.getDeadlockLoops();
	}

	public void run_individual(Trip trip) {
		this.time = Time.getInstance(0, 0, 0);
		this.eventListeners.clear();
		this.trainSimulators.clear();
		this.delayLogger = null;

		/*
		 * Initialize train simulators
		 */
		initIndividualTrainSimulator(trip);

		/*
		 * Initialize infrastructure simulator
		 */
		if (this.dispatching == null) {
			this.dispatching = NoneDispatchingSystem.getInstance();
		}
		dispatching.initialize();
		this.infrastructureSimulator = new InfrastructureSimulator(this, dispatching);
		this.eventListeners.add(infrastructureSimulator);

		for (AbstractTrainSimulator trainSimulator : trainSimulators) {
			this.raiseEventToTrain(TrainStartEvent.create(trainSimulator.getTripSection().getStartTime(),
					trainSimulator));
		}

		while (this.time != null) {
			this.time = processNextScheduledEvents(this.time);
		}

		this.status = TERMINATED;

	}

	/*******************************************************************
	 * 
	 * Implements IEventManager
	 * 
	 */
	/**
	 * {@inheritDoc}
	 */
	public Time getTime() {
		return this.time;
	}

	/**
	 * {@inheritDoc}
	 */
	public void raiseEventToTrain(AbstractEventToTrain event) {
		event.getListener().scheduleEvent(event);
		for (EventListener externalListener : externalListeners) {
			externalListener.scheduleEvent(event);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void raiseSelfEventToTrain(ScheduledEvent event) {
		((AbstractTrainSimulator) event.getSource()).scheduleEvent(event);
		for (EventListener externalListener : externalListeners) {
			externalListener.scheduleEvent(event);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void raiseEventToInfrastructure(ScheduledEvent event) {
		this.infrastructureSimulator.scheduleEvent(event);
		for (EventListener externalListener : externalListeners) {
			externalListener.scheduleEvent(event);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void registerExternalListerner(EventListener listener) {
		this.externalListeners.add(listener);
	}

	/***************************************************************
	 * 
	 * End of implements IEventManager
	 * 
	 */

	/*******************************************************************
	 * 
	 * Methods for querying within simulation process
	 * 
	 */
	public final InfrastructureSimulator getInfrastructureSimulator() {
		return infrastructureSimulator;
	}

	public final List<AbstractTrainSimulator> getTrainSimulators() {
		return trainSimulators;
	}

	public Collection<AbstractTrainSimulator> getActiveTrains() {
		ArrayList<AbstractTrainSimulator> trains = new ArrayList<AbstractTrainSimulator>();
		for (EventListener listener : eventListeners) {
			if (listener instanceof AbstractTrainSimulator) {
				AbstractTrainSimulator trainSimulator = (AbstractTrainSimulator) listener;
				// status 1: train is running
				if (trainSimulator.getTrain().getStatus() == 1) {
					trains.add(trainSimulator);
				}
			}
		}
		return trains;
	}

	public Map<AbstractTrainSimulator, List<Coordinate>> getTrainCoordinates(Time time) {
		Map<AbstractTrainSimulator, List<Coordinate>> map = new HashMap<AbstractTrainSimulator, List<Coordinate>>();
		if (status == SingleSimulationManager.INACTIVE) {
			return map;
		}

		for (EventListener listener : eventListeners) {
			if (listener instanceof AbstractTrainSimulator) {
				AbstractTrainSimulator trainSimulator = (AbstractTrainSimulator) listener;

				List<Coordinate> coordinates = trainSimulator.getLastCoordinates(time);

				if (coordinates != null) {
					map.put(trainSimulator, coordinates);
				}
			}
		}

		return map;
	}

	/*******************************************************************
	 * 
	 * End of methods for querying within simulation process
	 * 
	 */
	
	public DelayLogger getDelayLogger(){
		return this.delayLogger;
	}

	private void initialize() {
		this.status = INACTIVE;
		this.time = null;
		this.eventListeners.clear();
		this.trainSimulators.clear();
		this.delayLogger = null;
		for (Trip trip : this.ttServiceUtility.getTimetableService().findAllTrips()) {
			
			if((this.from != null && trip.getStartTime().compareTo(this.from) < 0) || 
					this.to != null && trip.getStartTime().compareTo(this.to) > 0)
				continue;
			if(trip.getNumber().equals("94112") || trip.getNumber().equals("94114") || trip.getNumber().equals("24998")
					|| trip.getNumber().equals("95610")){
				continue;
			}

			initIndividualTrainSimulator(trip);
		}

		if (this.dispatching == null) {
			this.dispatching = NoneDispatchingSystem.getInstance();
		}
		dispatching.initialize();

		AbstractTrainSimulator[] trains = new AbstractTrainSimulator[this.getTrainSimulators().size()];
		this.getTrainSimulators().toArray(trains);

		MicroState.initializeState(this.getInfrastructureResources(), trains);

		this.infrastructureSimulator = new InfrastructureSimulator(this, this.dispatching);
		eventListeners.add(this.infrastructureSimulator);
	}

	private AbstractTrainSimulator initIndividualTrainSimulator(Trip trip) {
		for (TripSection section : trip.getTripSections()) {
			SimpleTrain train = this.rsServiceUtility.getRollingStockService().buildSimpleTrain(
					section.getTrainDefinition(), trip.getNumber());

			TripPathManager trainPathManager = new TripPathManager(section, this.ifServiceUtility);
			List<Route> routes = trainPathManager.getRoutes();

			if (routes != null && routes.size() > 0) {
				TrainSimulator trainSimulator = TrainSimulator.getInstance(this, section, train, routes);
				this.eventListeners.add(trainSimulator);
				this.trainSimulators.add(trainSimulator);

				if (this.disturbances != null) {
					trainSimulator.setDisturbances(this.disturbances.getDisturbanceMapByTrip(
							trainSimulator.getTripSection().getTrip()));
				}

				return trainSimulator;
			}
		}

		return null;

	}

	/**
	 * Look for all the registered listeners who have event scheduled at the
	 * nearest time point, and call their onEvent methods while the simulation
	 * time would be shifted to the scheduled time points.
	 * 
	 * @param lastTime
	 *            last simulation time point
	 * @return next simulation time point
	 */
	private Time processNextScheduledEvents(Time lastTime) {
		Time nextTime = null;

		List<EventListener> scheduledListeners = new ArrayList<EventListener>();
		List<EventListener> allListeners = new ArrayList<EventListener>();
		allListeners.addAll(this.eventListeners);
		allListeners.addAll(this.externalListeners);

		// find scheduled listeners
		for (EventListener listener : allListeners) {
			if (!listener.isListening()) {
				continue;
			}

			Time time = listener.getNextEventTime();
			if (time == null) {
				continue;
			}

			else if (nextTime == null || time.compareTo(nextTime) < 0) {
				nextTime = time;

				scheduledListeners.clear();
				scheduledListeners.add(listener);
			}

			else if (time.compareTo(nextTime) == 0) {
				scheduledListeners.add(listener);
			}
		}

		// process scheduled events at target time
		if (nextTime != null) {
			for (EventListener listener : scheduledListeners) {
				List<ScheduledEvent> events = listener.pollEventsByTime(nextTime);
				if (events != null) {
					for (ScheduledEvent event : events) {
						listener.onEvent(event);
					}
				}
			}
		}

		return nextTime;
	}

	/**
	 * Returns all the infrastructure resources in this project
	 * 
	 * @return infrastructure resource array
	 */
	private IInfrastructureResource[] getInfrastructureResources() {
		LinkedHashSet<IInfrastructureResource> list = new LinkedHashSet<IInfrastructureResource>();

		for (Route route : this.ifServiceUtility.getSignallingService().findAllRoutes()) {
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				IInfrastructureResource resource = PartialRouteResource.create(partialRoute);
				list.add(resource);
			}
		}

		IInfrastructureResource[] resources = new IInfrastructureResource[list.size()];
		list.toArray(resources);
		return resources;
	}

	private List<AbstractTrainSimulator> trainSimulators = new ArrayList<AbstractTrainSimulator>();
	private DispatchingSystem dispatching;
	private Set<EventListener> eventListeners = new LinkedHashSet<EventListener>();
	private Set<EventListener> externalListeners = new LinkedHashSet<EventListener>();

	// volatile: stop() may be called from another thread than run()
	private volatile int status = INACTIVE; // status of the SingleSimulationManager
	private volatile boolean isForceStop = false; // the SingleSimulationManager will
													// stop if set true
	private DisturbancesForSingleSimulation disturbances;

	private Time from;
	private Time to;
	
	private DelayLogger delayLogger;
}
