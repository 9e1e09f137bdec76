/*
 * Base class for one simulated train that reacts to scheduled events. onEvent routes each incoming
 * event by type to a handler, most of which subclasses supply, and then records it in a per-train
 * history. Position, coordinate history and course points are delegated to a TrainLocator built
 * from the same trip section and train. The movement authority, arrival and departure indices and
 * per-stop deviations are kept as protected state for subclasses to update. Identity rests on the
 * train alone, and debug printing is driven by a static train number shared by all instances.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.conflict.PendingStatus;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.totrain.AbstractEventToTrain;
import cymenia.simulation.events.totrain.ArriveOperationalPointEvent;
import cymenia.simulation.events.totrain.ArriveRequestPointEvent;
import cymenia.simulation.events.totrain.DepartureOperationalPointEvent;
import cymenia.simulation.events.totrain.LeavePartialRouteEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.events.totrain.UpdateLocationEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Coordinate;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public abstract class AbstractTrainSimulator extends EventListener{
	
	
	/**
	 * Train number whose events are printed. While it holds "-1", terminate events of every train
	 * are printed instead.
	 */
	protected static String traceNumber="-1";
	
	/**
	 * Gates only the terminate-event printing; the per-train trace at the end of onEvent does not
	 * check it.
	 */
	private boolean TRACE=true;
	
	/**
	 * Each deviation array has one slot per trip element, and all slots start as null. ma stays
	 * null until a subclass assigns one, and onUpdateLocationEvent depends on that assignment.
	 */
	protected AbstractTrainSimulator(IEventManager eventManager ,TripSection tripSection, SimpleTrain train) {
		super(eventManager);
		this.tripSection=tripSection;
		this.train=train;
		locator =new TrainLocator(tripSection, train);
		this.ma=null;
		this.arriveDeviations=new Duration[this.tripSection.getTripElements().size()];
		this.departureDeviations=new Duration[this.tripSection.getTripElements().size()];
	}
	
	/**
	 * Each check is a separate if, so an event that is an instance of several listed types reaches
	 * every matching handler in this order. A granted movement authority calls clearAllEvents
	 * before its handler runs. Every event, whatever its type, is added to the history after
	 * dispatch.
	 */
	@Override
	public void onEvent(ScheduledEvent event) {
		if (event instanceof MovementAuthorityGrantedEvent ) {
			this.clearAllEvents();
			onMovementAuthorityGrantedEvent((MovementAuthorityGrantedEvent)event);
		}
		if (event instanceof UpdateLocationEvent ) {
			onUpdateLocationEvent((UpdateLocationEvent)event);
		}
		if (event instanceof TrainStartEvent ) {
			onTrainStartEvent((TrainStartEvent)event);
		}
		if (event instanceof TrainTerminateEvent ) {
			onTrainTerminateEvent((TrainTerminateEvent)event);
			if (traceNumber.equals("-1")&& TRACE) {
				System.out.println(eventCount+" "+event.toString());
				eventCount++;
			}
		}
		if (event instanceof ArriveOperationalPointEvent ) {
			onArriveOperationalPointEvent((ArriveOperationalPointEvent)event);
		}
		if (event instanceof DepartureOperationalPointEvent ) {
			onDepartureOperationalPointEvent((DepartureOperationalPointEvent)event);
		}
		if (event instanceof LeavePartialRouteEvent ) {
			onLeavePartialRouteEvent((LeavePartialRouteEvent)event);
		}
		if (event instanceof ArriveRequestPointEvent ) {
			onArriveRequestPointEvent((ArriveRequestPointEvent)event);
		}
		

		// Only events addressed to a train listener are considered here. eventCount is static, so
		// trace numbering runs across all trains.
		if (event instanceof AbstractEventToTrain && ((AbstractEventToTrain)event).getListener().getTrain().getNumber().equals(traceNumber)) {
			System.out.println(eventCount+" "+event.toString());
			eventCount++;
		}
		eventList.add(event);
	}
	
	protected abstract void onMovementAuthorityGrantedEvent(MovementAuthorityGrantedEvent event);
	
	/**
	 * Recomputes the occupied path from the new head position along the current MA path, so ma
	 * must be non-null by the time this runs.
	 */
	protected  void onUpdateLocationEvent(UpdateLocationEvent event) {
		this.locator.updateLocation(event.getTrainDynamics(),this.ma.getMAPath());
	}
	
	protected abstract void onTrainStartEvent(TrainStartEvent event);
	
	protected abstract void onTrainTerminateEvent(TrainTerminateEvent event);
	
	protected abstract void onArriveOperationalPointEvent(ArriveOperationalPointEvent event);
	
	protected abstract void onDepartureOperationalPointEvent(DepartureOperationalPointEvent event);
	
	protected abstract void onLeavePartialRouteEvent(LeavePartialRouteEvent event);
	
	protected abstract void onArriveRequestPointEvent(ArriveRequestPointEvent event);
	

	public abstract TrainDynamics getRunningDynamics();
	
	public abstract LinkedHashSet<IInfrastructureResource> getOccupiedResources();
	
	public abstract LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources();

	public abstract LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing();

	public abstract Time getGrantTime(IInfrastructureResource resource);

	public abstract Time getReleaseTime(IInfrastructureResource resource);
	
	public SimpleTrain getTrain() {
		return train;
	}
	
	public TrainDefinition getTrainDefinition() {
		return this.train.getDefinition();
	}
	
	public TripSection getTripSection() {
		return tripSection;
	}

	public LinkPath getTrainLocation () {
		return locator.geteTrainLocation();
	}
	
	public MovementAuthority getMovementAuthority() {
		return ma;
	}
	
	
	
	public Time getActiveTime() {
		return activeTime;
	}

	public Time getTerminateTime() {
		return terminateTime;
	}

	/**
	 * Returns null once the train has terminated at or before the requested time. Otherwise it
	 * returns the latest coordinate snapshot recorded at or before that time, or null if there is
	 * none yet.
	 */
	public List<Coordinate> getLastCoordinates(Time time){
		if(terminateTime != null && terminateTime.compareTo(time) <= 0) {
			return null;
		}
		return locator.getLastCoordinates(time);
	}

	public List<DiscretePoint> getWholeCoursePoints(){
		return locator.getWholeCoursePoints();
	}
	
	/**
	 * Kept here for subclasses and also passed through the locator to its running-dynamics
	 * calculator.
	 */
	public void setDisturbances(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		this.disturbanceMap=map;
		locator.setDisturbances(map);
	}

	/**
	 * Returns the live array, so callers see later updates; an entry stays null until something
	 * sets it.
	 */
	public Duration[] getArriveDeviations() {
		return arriveDeviations;
	}

	public Duration[] getDepartureDeviations() {
		return departureDeviations;
	}

	public List<ScheduledEvent> getEvents(){
		return eventList;
	}
	
	public abstract void releasePartialRoute(ReleaseResourceEvent event);
	
	public abstract void grantRequestedMA(MovementAuthority ma, IInfrastructureResource resource);
	
	public abstract LinkedHashSet<Station> getInvolvedStations();
	
	public abstract LinkedHashSet<InfrastructureElement> getInvolvedJunctions();

	public abstract LinkPath getFullPath();

	public abstract int getArrivedOPIndex();
	
	public abstract Duration getDelay();

	public abstract Duration getCurrentPendingDuration(Time currentTime);
	
	public abstract Length getDistanceForGrantingResources(List<IInfrastructureResource> resourcesToRequest);
	
	public abstract Length setDistanceForGrantingResources(List<IInfrastructureResource> resourcesToRequest,TrainDynamics dynamics, LinkPath partialPath);

	public void setPendingStatus(PendingStatus pendingStatus){
		this.pendingStatus= pendingStatus;
	}
	
	public PendingStatus getPendingStatus () {
		return pendingStatus;
	}
	
	/**
	 * Hash and equality depend only on the train. equals also requires the exact same runtime
	 * class, so two simulators of one class for equal trains count as the same key in sets and
	 * maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((train == null) ? 0 : train.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractTrainSimulator other = (AbstractTrainSimulator) obj;
		if (train == null) {
			if (other.train != null)
				return false;
		} else if (!train.equals(other.train))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return getTrain().toString();
	}

	/**
	 * Starts as NONE and changes only through setPendingStatus.
	 */
	private PendingStatus pendingStatus = PendingStatus.NONE;
	protected TrainLocator locator;
	protected MovementAuthority ma;
	/**
	 * Both indices start at -1, below any valid trip element index.
	 */
	protected int arrivedOPIndex=-1;
	protected int departuredOPIndex=-1;
	protected Duration[] arriveDeviations;
	protected Duration[] departureDeviations;
	protected Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap; 
	private List<ScheduledEvent> eventList=new ArrayList<ScheduledEvent>();
	protected Time activeTime;
	protected Time terminateTime;
	private TripSection tripSection;
	private SimpleTrain train;
	
	/**
	 * Shared by every simulator and increased only when a trace line is printed.
	 */
	private static int eventCount=1;
	
	/**
	 * Uses the same rule as the calculator. The result is zero at the first element and at stops
	 * with a dwell. For a pass-through stop it is path length over scheduled running time from the
	 * previous departure, for example 2400 m in 120 s gives 20 m/s. That speed is capped at the
	 * lower of the last link's limit and the train's top speed.
	 */
	protected Velocity getTargetVelocityAtStop(int i) {
		if (i==0) {
			return Velocity.fromKilometerPerHour(0.0);
		}
		LinkPath path=tripSection.getNextPathStartFrom(i-1);
		if (tripSection.getTripElements().get(i).getDwellTimespan().isZero()) {
			
			Duration scheduledRunningTime=getTripSection().getTripElements().get(i).getArriverTime()
					.getDifference(getTripSection().getTripElements().get(i-1).getDepartureTime());
			Velocity targetVelocity = Velocity.fromMeterPerSecond(path.getLength().getMeter()/scheduledRunningTime.getSecond());
			
			Velocity maxVelocity=Velocity.fromMeterPerSecond(
					Math.min(
							path.getEdges().get(path.getEdges().size()-1).getLink().getGeometry().getMaxVelocity().getMeterPerSecond(), 
							this.getTrain().getDefinition().getMaxVelocity().getMeterPerSecond()
							)
					);
			if (maxVelocity.getMeterPerSecond() < targetVelocity.getMeterPerSecond()) {
				targetVelocity=maxVelocity;
			}
			return targetVelocity;
		}else {
			return Velocity.fromKilometerPerHour(0.0);
		}
	}
}
