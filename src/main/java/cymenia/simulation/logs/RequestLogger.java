package cymenia.simulation.logs;

import java.util.ArrayList;
import java.util.List;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.units.Time;

/**
 * Records the granted requests with their grant times, in the order of the
 * grants.
 */
public class RequestLogger {

	/**
	 * Records a granted request
	 * 
	 * @param time
	 *            the grant time
	 * @param request
	 *            the granted request
	 */
	public void logGrantedRequest(Time time, RequestResourceEvent request) {
		grantTimes.add(time);
		grantedRequests.add(request);
	}

	private List<Time> grantTimes = new ArrayList<Time>();
	private List<RequestResourceEvent> grantedRequests = new ArrayList<RequestResourceEvent>();
}
