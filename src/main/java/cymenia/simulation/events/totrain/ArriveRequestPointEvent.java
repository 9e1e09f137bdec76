/*
 * Event sent to a train simulator when the train reaches the position at which it should request
 * its next route. It carries that route and the request position; the factory and constructor only
 * store them. The two string methods render the same text, with toString adding a class tag in
 * front.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class ArriveRequestPointEvent extends AbstractEventToTrain{
	
	public static ArriveRequestPointEvent create(Time scheduleTime, RelativePosition requestPosition,
			 Route route, AbstractTrainSimulator listener) {
		return new ArriveRequestPointEvent(scheduleTime,requestPosition, route, listener);
	}
	
	protected ArriveRequestPointEvent(Time scheduleTime, RelativePosition requestPosition, Route nextRoute, AbstractTrainSimulator listener) {
		super(scheduleTime, listener);
		this.nextRoute = nextRoute;
		this.requestPosition = requestPosition;
	}

	public Route getNextRoute(){
		return this.nextRoute;
	}
	
	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer("[ArriveRequestPointEvent]:");
		sb.append(this.getScheduleTime().toString());
		sb.append(" :");
		sb.append(this.getListener().getTrain().toString());
		sb.append(" Next Route: ");
		sb.append(this.nextRoute);
		sb.append("Request Position");
		sb.append(this.requestPosition);
		return sb.toString();
	}

	@Override
	public String getEventString() {
		StringBuffer sb=new StringBuffer(this.getScheduleTime().toString());
		sb.append(" :");
		sb.append(this.getListener().getTrain().toString());
		sb.append(" Next Route: ");
		sb.append(this.nextRoute);
		sb.append("Request Position");
		sb.append(this.requestPosition);
		return sb.toString();
	}
	
	/**
	 * Route the train is to request next, stored as passed; both string methods append it as is,
	 * so null prints as "null".
	 */
	private Route nextRoute;
	private RelativePosition requestPosition;
}
