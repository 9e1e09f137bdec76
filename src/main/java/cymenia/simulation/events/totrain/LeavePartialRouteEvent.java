/*
 * Event sent to a train simulator when the train leaves a partial route, carrying that partial
 * route so the resource it held can be released. The resource is built on demand from the stored
 * partial route, and both string methods describe the release, toString with a class tag.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class LeavePartialRouteEvent extends AbstractEventToTrain {

	public static LeavePartialRouteEvent create(Time scheduleTime, PartialRoute partialRoute, AbstractTrainSimulator listener) {
		return new LeavePartialRouteEvent(scheduleTime, partialRoute, listener);
	}
	
	protected LeavePartialRouteEvent(Time scheduleTime, PartialRoute partialRoute, AbstractTrainSimulator listener) {
		super(scheduleTime, listener);
		this.partialRoute = partialRoute;
	}
	
	/**
	 * Creates a new PartialRouteResource on each call rather than caching one.
	 */
	public IInfrastructureResource getReleasingResource(){
		return PartialRouteResource.create(this.partialRoute);
	}
	
	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer("[LeavePartialRouteEvent]:");
		sb.append(this.getScheduleTime().toString());
		sb.append(" :");
		sb.append(this.getListener().getTrain().toString());
		sb.append(" Released Partial Route: ");
		sb.append(this.partialRoute.toString());
		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		StringBuffer sb=new StringBuffer(this.getScheduleTime().toString());
		sb.append(" :");
		sb.append(this.getListener().getTrain().toString());
		sb.append(" Released Partial Route: ");
		sb.append(this.partialRoute.toString());
		return sb.toString();
	}
	
	/**
	 * Both string methods call toString on this, so it must not be null when they run.
	 */
	private PartialRoute partialRoute;
}
