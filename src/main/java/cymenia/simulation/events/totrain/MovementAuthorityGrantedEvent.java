/*
 * Event telling a train simulator that a movement authority was granted, scheduled at the
 * authority's last grant time. Only a text snapshot of the authority is kept, taken once at
 * construction, so later changes to the authority object do not show in the event's output.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.simulation.train.AbstractTrainSimulator;

public class MovementAuthorityGrantedEvent extends AbstractEventToTrain {

	public static MovementAuthorityGrantedEvent creat(MovementAuthority ma, AbstractTrainSimulator listener) {
		return new MovementAuthorityGrantedEvent(ma, listener);
	}
	
	private MovementAuthorityGrantedEvent(MovementAuthority ma, AbstractTrainSimulator listener) {
		super(ma.getLastGrantTime(), listener);
		this.maInfo = ma.toString();
	}
	
	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer("[MovementAuthorityGrantedEvent]:");
		sb.append(this.getScheduleTime().toString());
		sb.append(" :");
		sb.append(this.getListener().getTrain().toString());
		sb.append(" :");
		sb.append(this.maInfo);
		return sb.toString();
	}

	@Override
	public String getEventString() {
		StringBuffer sb=new StringBuffer(this.getScheduleTime().toString());
		sb.append(" :");
		sb.append(this.getListener().getTrain().toString());
		sb.append(this.maInfo);
		return sb.toString();
	}
	
	private final String maInfo;

}
