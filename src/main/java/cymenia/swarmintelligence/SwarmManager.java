/*
 * Maintains a timeline of swarms for a single simulation, where a swarm is a group of active
 * trains chained together by direct following or exiting conflicts. Constructing the manager
 * registers it as an external listener and installs a SIRO dispatching system bound to it. After
 * that, each movement authority grant or train termination rebuilds the swarms for that event
 * time. A rebuild retires swarms with terminated trains, finds at most one conflict per active
 * train and links trains through those conflicts. It then reuses the previous swarm or creates a
 * new one, terminating the replaced swarms.
 */
package cymenia.swarmintelligence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.infrastructure.IInfrastructureElementAllocation;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.swarmintelligence.dispatching.SIRODispatchingSystem;
import cymenia.units.Time;

public class SwarmManager extends EventListener {
	
	
	/**
	 * Limits the conflict search. Scanning stops after the partial route that brings the count of
	 * routes not ending at a route releasing point up to this value, so with 2 at most two such
	 * routes are examined.
	 */
	public static int DEPTH = 2;
	
	/**
	 * When true, each rebuild prints the event time and the number of swarms.
	 */
	private boolean DEBUG = false;
	
	public static SwarmManager getInstance(SingleSimulationManager simulator) {
		return new SwarmManager(simulator);
	}
		
	/**
	 * Registration and dispatching setup both happen here, so creating the manager is enough to
	 * attach swarm building to the simulator.
	 */
	private SwarmManager(SingleSimulationManager simulator) {
		super(simulator);
		simulator.registerExternalListerner(this);
		this.simulator = simulator;
		SIRODispatchingSystem dispachingSystem = SIRODispatchingSystem.getInstance(this);
		this.simulator.setDispatchingSystem(dispachingSystem);
	}
	
	@Override
	protected boolean isInterestedOnEvent(ScheduledEvent event) {
		if ((event instanceof MovementAuthorityGrantedEvent) || (event instanceof TrainTerminateEvent)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Swarm definition happens if a train will move [onMovementAuthorityGrantedEvent] or a train will terminate [onTrainTerminateEvent].
	 * Only conflicts are direct conflicts using the current resource of a train. (direct following or exiting)
	 */
	@Override
	public void onEvent(ScheduledEvent event) {
		if (event instanceof MovementAuthorityGrantedEvent) {
			Set<Swarm> swarmSet = buildSwarms(event.getScheduleTime());
			if (DEBUG) {
				System.out.println(event.getScheduleTime() + " number of swarms: " + swarmSet.size());
			}
		}
		if (event instanceof TrainTerminateEvent) {
			Set<Swarm> swarmSet = buildSwarms(event.getScheduleTime());
			if (DEBUG) {
				System.out.println(event.getScheduleTime() + " number of swarms: " + swarmSet.size());
			}
		}
	}

	@Override
	public boolean isListening() {
		return true;
	}
	
	public void stop() {
		// Resetting the id counter makes the ids of a following run start again from 0.
		this.swarmTimeLine.clear();
		this.swarmId = 0;	
	}

	public Collection<Swarm> getSwarms(Time time) {
		Collection<Swarm> swarms = null;
		// Keys iterate in ascending time order, so the loop ends holding the set of the latest
		// entry not after the given time. With entries at 10 and 20, a query for 15 yields the set
		// at 10, and a query for 5 yields an empty list.
		for (Map.Entry<Time, Set<Swarm>> entry : this.swarmTimeLine.entrySet()) {
			if (entry.getKey().compareTo(time) > 0) {
				break;
			}
			swarms = Collections.unmodifiableCollection(entry.getValue());
		}
		if (swarms != null) {
			return swarms;
		}
		return new ArrayList<Swarm>();
	}
	
	public Swarm getSwarm(AbstractTrainSimulator train, Time time) {
		for (Swarm swarm : getSwarms(time)) {
			if (swarm.getTrains().contains(train)) {
				return swarm;
			}
		}
		return null;
	}
	
	public IInfrastructureElementAllocation getInfrastructureElementAllocation(InfrastructureElement element) {
		return simulator.getInfrastructureSimulator().getInfrastructureElementAllocation(element);
	}
	
	private Set<Swarm> buildSwarms(Time time) {
		// Only swarms still open at the latest recorded time can continue. A swarm with a
		// terminated train (status 3) is closed at this time, and its trains are left free to be
		// regrouped.
		Set<Swarm> nonTerminatedSwarmsForLastTime = getNonTerminatedSwarmSetForLastTime();
		Map<AbstractTrainSimulator, Swarm> activeTrainSwarmMap = new HashMap<AbstractTrainSimulator, Swarm>();
		for (Swarm swarm : nonTerminatedSwarmsForLastTime) {
			for (AbstractTrainSimulator train : swarm.getTrains()) {
				// check swarm for termination (status 3: train terminated)
				if (train.getTrain().getStatus() == 3) {
					swarm.terminate(time);
				}
			}
			if (!swarm.isTerminated()) {
				for (AbstractTrainSimulator train : swarm.getTrains()) {
					activeTrainSwarmMap.put(train, swarm);
				}
			}
		}

		// conflicts of every active train, only direct following and exiting, grouped by occupier.
		Map<AbstractTrainSimulator, List<OccupancyConflict>> occupierConflictMap = new HashMap<AbstractTrainSimulator, List<OccupancyConflict>>();
		// Each active train contributes at most one conflict: the first following or exiting
		// overlap found ahead of it.
		for (AbstractTrainSimulator train : simulator.getActiveTrains()) {
			OccupancyConflict followintOrExiting = findFurtherDirectFollowingAndExitConflict(train);
			if (followintOrExiting != null) {
				List<OccupancyConflict> conflictList = occupierConflictMap.get(followintOrExiting.getOccupier());
				if (conflictList == null) {
					conflictList = new ArrayList<OccupancyConflict>();
					occupierConflictMap.put(followintOrExiting.getOccupier(), conflictList);
				}
				conflictList.add(followintOrExiting);
			}
		}
		
		// keep only conflicts of occupiers with exactly one requester.
		List<OccupancyConflict> allConflicts = new ArrayList<OccupancyConflict>();
		for (Map.Entry<AbstractTrainSimulator, List<OccupancyConflict>> entry : occupierConflictMap.entrySet()) {
			List<OccupancyConflict> conflictList = entry.getValue();
			// Each requester already has at most one conflict. Dropping occupiers that block
			// several trains also leaves each occupier with at most one, so the kept conflicts
			// form simple chains.
			if (conflictList.size() == 1) {
				allConflicts.add(conflictList.get(0));
			}
		}
		
		
		Set<Swarm> swarmSet = new HashSet<Swarm>(); // swarms in current time t
		Set<AbstractTrainSimulator> processedTrains = new HashSet<AbstractTrainSimulator>();
		for (AbstractTrainSimulator train : simulator.getActiveTrains()) {
			// a train is in one swarm at any time period.
			if (processedTrains.contains(train)) {
				continue;
			}
			AbstractTrainSimulator currentTrain = train;
			HashSet<AbstractTrainSimulator> trainSet = new HashSet<AbstractTrainSimulator>();
			trainSet.add(currentTrain);
			// requester direction
			boolean hasNewTrainAdded = true;
			// Follows the chain from requester to occupier. The loop stops when no conflict
			// matches or when the reached occupier is already in the set, which also ends a cycle.
			requesterLoop: while (hasNewTrainAdded) {
				hasNewTrainAdded = false;
				for (OccupancyConflict conflict : allConflicts) {
					if (conflict.getRequester().equals(currentTrain)) {
						currentTrain = conflict.getOccupier();
						hasNewTrainAdded = trainSet.add(conflict.getOccupier());
						continue requesterLoop;
					}
				}
			}
			// occupier direction
			currentTrain = train;
			hasNewTrainAdded = true;
			// Follows the chain the other way. Example: with conflicts (requester A, occupier B)
			// and (requester B, occupier C), starting at B the previous loop adds C and this loop
			// adds A, giving {A, B, C}.
			occupierLoop: while (hasNewTrainAdded) {
				hasNewTrainAdded = false;
				for (OccupancyConflict conflict : allConflicts) {
					if (conflict.getOccupier().equals(currentTrain)) {
						currentTrain = conflict.getRequester();
						hasNewTrainAdded = trainSet.add(conflict.getRequester());
						continue occupierLoop;
					}
				}
			}
			
			// reuse last swarm if its trains are unchanged
			Swarm lastSwarm = activeTrainSwarmMap.get(train);
			if (lastSwarm != null) {
				if (hasSameTrains(lastSwarm, trainSet)) {
					swarmSet.add(lastSwarm);
				} else {
					Swarm newSwarm = Swarm.create(swarmId++, trainSet, time);
					swarmSet.add(newSwarm);
					// terminate last swarm
					for (AbstractTrainSimulator trainInNewSwarm : trainSet) {
						lastSwarm = activeTrainSwarmMap.get(trainInNewSwarm);
						if (lastSwarm != null) {
							lastSwarm.terminate(time);
						}
					}
				}
			} else {
				// new swarm
				Swarm newSwarm = Swarm.create(swarmId++, trainSet, time);
				swarmSet.add(newSwarm);
				// terminate last swarm
				for (AbstractTrainSimulator trainInNewSwarm : trainSet) {
					lastSwarm = activeTrainSwarmMap.get(trainInNewSwarm);
					if (lastSwarm != null) {
						lastSwarm.terminate(time);
					}
				}
			}
			// Marking all members as processed keeps later trains of the same chain from building
			// the group again.
			processedTrains.addAll(trainSet);
		}
		if (swarmSet != null && swarmSet.size() > 0) {
			// An empty result adds no entry, so the previous entry stays the latest one.
			swarmTimeLine.put(time, swarmSet);
		}
		return swarmSet;	
	}
	
	private boolean hasSameTrains(Swarm swarm, HashSet<AbstractTrainSimulator> trainSet) {
		if (swarm.getTrains().size() == trainSet.size()) {
			for (AbstractTrainSimulator swarmTrain : swarm.getTrains()) {
				if (!trainSet.contains(swarmTrain)) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	private OccupancyConflict findFurtherDirectFollowingAndExitConflict(AbstractTrainSimulator train) {
		int countRoute = 0;
		// Resources are visited in the order returned, and only partial route resources are
		// examined.
		for (IInfrastructureResource resource : train.getMaximumRequiredResources()) {
			if (resource instanceof PartialRouteResource) {
				PartialRoute partialRoute = ((PartialRouteResource)resource).getPartialRoute();
				if (!(partialRoute.getEnd() instanceof RouteReleasingPoint)) {
					countRoute++;
				}
				for (LinkEdge edge : resource.getPath().getLinkEdges()) {
					IInfrastructureElementAllocation allocation = simulator.getInfrastructureSimulator().getInfrastructureElementAllocation(edge.getLink().getInfrastructureElement());
					if (allocation != null) {
						Set<AbstractTrainSimulator> occupiers = allocation.getOccupiers(edge);
						for (AbstractTrainSimulator occupier : occupiers) {
							if (!occupier.equals(train)) {
								for (IInfrastructureResource occupierResource : occupier.getOccupiedResources()) {
								
									for (LinkEdge occupiedEdge : occupierResource.getPath().getLinkEdges()) {
										OverlapType type = occupiedEdge.getOverlapType(edge);
										// The first overlap other than NONE decides the result.
										// Following or exiting yields a conflict built from the
										// resource, the occupier, this train and the type. Any
										// other overlap type ends the search with null.
										if (!type.equals(OverlapType.NONE)) {
											
											if (type.equals(OverlapType.FOLLOWING) || type.equals(OverlapType.EXITING)) {
												
												return OccupancyConflict.getInstance(resource, occupier, train, type);
												
											}
									
											return null;
										}
									}
								}
							}
						}
					}
				}
				
				if (countRoute >= DEPTH) {
					return null;
				}
			}
		}
		return null;
	}
	
	private Set<Swarm> getNonTerminatedSwarmSetForLastTime() {
		Set<Swarm> swarms = new HashSet<Swarm>();
		// An empty timeline gives an empty set. Otherwise the result is a new set, so the timeline
		// entry itself is not changed.
		if (swarmTimeLine.lastEntry() != null) {
			Set<Swarm> allSwarms = swarmTimeLine.lastEntry().getValue();
			for (Swarm swarm : allSwarms) {
				if (!swarm.isTerminated()) {
					swarms.add(swarm);
				}
			}			
		}
		return swarms;
	}
	
	public SwarmLogger getLogger() {
		// A logger made while the simulation is running keeps only non-terminated swarms;
		// otherwise it keeps every recorded swarm.
		if (simulator.getStatus() == SingleSimulationManager.RUNNING) {
			return SwarmLogger.getInstance(swarmTimeLine, true);
		}
		return SwarmLogger.getInstance(swarmTimeLine, false);
	}
	
	/**
	 * Maps each rebuild time to the set of swarms formed at that time; reused swarms appear under
	 * several times.
	 */
	private ConcurrentSkipListMap<Time, Set<Swarm>> swarmTimeLine = new ConcurrentSkipListMap<Time, Set<Swarm>>();
	private int swarmId = 0;
	private SingleSimulationManager simulator;
	
}
