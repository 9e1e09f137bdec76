/*
 * A scheduled event by which a train simulator asks the infrastructure for a list of resources,
 * and which keeps a time-ordered log of the outcomes each time the request is processed. Route
 * requests are expanded into one resource per partial route. Each processing result goes through
 * setProcessingResult, which skips a result whose conflict matches the latest stored one.
 * getApproveTime, the pending-time methods and getPendingNodes all read that log, and a request
 * counts as approved once its latest stored result has no conflict.
 */
package cymenia.simulation.events.toinfrastructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.ConflictType;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.TrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class RequestResourceEvent extends ScheduledEvent implements Comparable<RequestResourceEvent> {

	public static RequestResourceEvent createMovingBlockRequest(Time scheduleTime, LinkPath section, AbstractTrainSimulator source) {
		return null;
	}
	
	public static RequestResourceEvent createRouteRequest(Time scheduleTime, Route requestedRoute, AbstractTrainSimulator source) {
		List<Route> routes = new ArrayList<Route>();
		routes.add(requestedRoute);
		return RequestResourceEvent.createRouteRequest(scheduleTime, routes, source);
	}
	
	/**
	 * Flattens the routes in list order into partial-route resources, so routes A (two partial
	 * routes) and B (one) yield three resources in that order; an empty list gives a request with
	 * no resources.
	 */
	public static RequestResourceEvent createRouteRequest(Time scheduleTime, List<Route> requestedRoutes, AbstractTrainSimulator source) {
		
		List<IInfrastructureResource> resources = new ArrayList<IInfrastructureResource>();
		
		for(Route requestedRoute : requestedRoutes){
			for(PartialRoute partialRoute : requestedRoute.getPartialRoutes()){
				resources.add(PartialRouteResource.create(partialRoute));
			}
		}
		
		return new RequestResourceEvent(scheduleTime, resources, source);
	}
	
	public static RequestResourceEvent create(Time scheduleTime,
			List<IInfrastructureResource> requestedResources, AbstractTrainSimulator source) {
		return new RequestResourceEvent(scheduleTime, requestedResources, source);
	}

	/**
	 * Same construction as create: the caller's list is stored by reference, so later changes to
	 * it show in getRequestedResources.
	 */
	public static RequestResourceEvent createRequest(Time scheduleTime,
			List<IInfrastructureResource> requestedResources, AbstractTrainSimulator source) {
		return new RequestResourceEvent(scheduleTime, requestedResources, source);
	}

	private RequestResourceEvent(Time scheduleTime, List<IInfrastructureResource> requestedResources, AbstractTrainSimulator source) {
		super(scheduleTime, source);
		this.lastDeadlockTestTime = null;
		this.requestedResources = requestedResources;
	}

	@Override
	public AbstractTrainSimulator getSource() {
		// The constructor only accepts an AbstractTrainSimulator as source, which this cast relies
		// on.
		return (AbstractTrainSimulator)this.source;
	}

	public List<IInfrastructureResource> getRequestedResources() {
		return requestedResources;
	}

	/**
	 * A deadlock result updates lastDeadlockTestTime even when the result itself is not stored. A
	 * result is stored only when the log is empty or its conflict differs from the latest entry's,
	 * so a run of identical conflicts keeps the time of its first occurrence; a result at a time
	 * already in the map replaces that value but keeps the entry's original position in iteration
	 * order.
	 */
	public void setProcessingResult(RequestResult result) {
		if(result.getConflict()!= null && result.getConflict().getConflictType().equals(ConflictType.DEADLOCK) ){
			this.lastDeadlockTestTime = result.getTime();
		}
		RequestResult lastResult = this.getLastResult();
		if(lastResult == null || !result.hasSameConflict(lastResult) )
			resultMap.put(result.getTime(), result);
	}
	
	public final Time getLastDeadlockTestTime( ){
		return this.lastDeadlockTestTime;
	}

	/**
	 * Null means either never processed or the latest stored result still has a conflict.
	 */
	public Time getApproveTime() {
		RequestResult lastResult = this.getLastResult();
		if(lastResult != null && lastResult.getConflict() == null ){
			return lastResult.getTime();
		}
		else return null;
	}

	public Duration getPendingTime() {
		Time approveTime = getApproveTime();
		if(approveTime != null) 
			return approveTime.getDifference( this.scheduleTime );
		return null;
	}

	/**
	 * Pending duration until approval, or until currentTime while the request is still pending.
	 */
	public Duration getCurrentPendingTime(Time currentTime) {
		Time approveTime = getApproveTime();
		if(approveTime != null) 
			return approveTime.getDifference( this.scheduleTime );
		
		// Not yet approved, so measure against the caller's clock; the value grows with each later
		// currentTime.
		return currentTime.getDifference(this.scheduleTime);
	}

	public Map<Time, RequestResult> getResultMap() {
		// Read-only view whose iteration follows the order in which results were first stored.
		return Collections.unmodifiableMap(this.resultMap);
	}
	
	public RequestResult getLastResult() {
		// LinkedHashMap gives no direct access to its last entry, so this walks all values and
		// keeps the final one; an empty log gives null.
		Iterator<RequestResult> it = this.resultMap.values().iterator();
		RequestResult result = it.hasNext() ? it.next(): null;
		while(it.hasNext()) {
			result = it.next();
		}
		return result;
	}
	
	/**
	 * Builds one node for each stored result that has a conflict and is followed by another
	 * result, spanning up to that next result's time. Results at 10 (conflict A), 25 (conflict B)
	 * and 40 (none) give nodes for A over 10 to 25 and B over 25 to 40. The last result never
	 * yields a node, so a conflict still blocking the request is not listed.
	 */
	public List<PendingNode> getPendingNodes(){
		List<PendingNode> pendingNodes = new ArrayList<PendingNode>();
		
		Time lastTime = null;
		Conflict lastConflict = null;
		for(Map.Entry<Time, RequestResult> entry : this.resultMap.entrySet()){
			
			// A null lastConflict means the previous result was an approval, which gets no node.
			if(lastTime != null && lastConflict != null){
				Duration duration = entry.getKey().getDifference(lastTime);
				pendingNodes.add(PendingNode.create(lastTime, lastConflict, duration));
			}
			lastConflict = entry.getValue().getConflict();
			lastTime = entry.getKey();
		}
		
		return pendingNodes;
	}
	
	@Override
	public int compareTo(RequestResourceEvent o) {
		// Orders by schedule time alone, so two requests at the same time compare as 0 whatever
		// their source or resources.
		return this.getScheduleTime().compareTo(o.getScheduleTime());
	}

	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer("[RequestResourceEvent]:");
		sb.append(this.getScheduleTime().toString());
		sb.append(" :");
		sb.append(this.getSource().getTrain().toString());
		sb.append(" :");
		
		for(IInfrastructureResource resource : this.requestedResources){
			sb.append(resource.toString());
			sb.append(",");
		}
		
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the source's hash, then mixes in, in iteration order, the partial-route
		// resources among the source's maximum required resources (for TrainSimulator sources
		// only) and then those requested here; other resource kinds leave the hash unchanged.
		int result = this.getSource().hashCode();
		
		if(this.getSource() instanceof TrainSimulator){
			LinkedHashSet<IInfrastructureResource> maximumRequiredResources = this.getSource().getMaximumRequiredResources();
			for(IInfrastructureResource resource : maximumRequiredResources){
				if(resource instanceof PartialRouteResource){
					result = prime * result + resource.hashCode();
				}
			}
		}
		
		for(IInfrastructureResource resource : this.requestedResources){
			if(resource instanceof PartialRouteResource){
				result = prime * result + resource.hashCode();
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// After the superclass check, the classes must match and the resource lists must be equal
		// element by element in the same order.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		RequestResourceEvent other = (RequestResourceEvent) obj;
		if (requestedResources == null) {
			if (other.requestedResources != null)
				return false;
		} else if (!requestedResources.equals(other.requestedResources))
			return false;
		return true;
	}
	
	private List<IInfrastructureResource> requestedResources;
	/**
	 * Processing results keyed by their time; only setProcessingResult adds entries.
	 */
	private LinkedHashMap<Time,RequestResult> resultMap = new LinkedHashMap<>();
	/**
	 * Time of the latest deadlock result given to setProcessingResult, or null if none so far.
	 */
	private Time lastDeadlockTestTime = null;
}
