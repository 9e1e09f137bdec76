package cymenia.simulation.logs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.dispatching.conflict.PendingNode;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * Records the occupation intervals of the infrastructure elements, logged when
 * a resource is released, and the pending nodes of the granted requests.
 */
public class InfrastructureOccupancyAndPendingLogger {

	/**
	 * Records the interval [grantTime, releaseTime] for every element that a
	 * non-zero edge of the resource's path touches
	 * 
	 * @param train
	 *            the train that held the resource
	 * @param resource
	 *            the released resource
	 * @param grantTime
	 *            the time the resource was granted
	 * @param releaseTime
	 *            the time the resource is released
	 */
	public void logOccupancy(AbstractTrainSimulator train, IInfrastructureResource resource, Time grantTime,
			Time releaseTime) {
		if (grantTime == null || releaseTime == null) {
			return;
		}
		double[] interval = new double[] { getSecondOfDay(grantTime), getSecondOfDay(releaseTime) };
		for (LinkEdge edge : resource.getPath().getEdges()) {
			if (edge.getLength().getMeter() > 0) {
				occupancyMap.computeIfAbsent(edge.getLink().getInfrastructureElement(),
						element -> new ArrayList<double[]>()).add(interval);
			}
		}
	}

	/**
	 * Records the pending nodes of a granted request
	 * 
	 * @param train
	 *            the requesting train
	 * @param nodes
	 *            the pending nodes of the request
	 * @param requestTime
	 *            the time of the request
	 * @param grantTime
	 *            the time of the grant
	 */
	public void logPendingNodesForGrantedRequest(AbstractTrainSimulator train, List<PendingNode> nodes,
			Time requestTime, Time grantTime) {
		pendingRecords.add(new PendingRecord(train, nodes, requestTime, grantTime));
	}

	/**
	 * Gets the occupation intervals of a track, overlapping or touching
	 * intervals merged
	 * 
	 * @param track
	 *            the track
	 * @return the durations of the occupations by their start in seconds since
	 *         00:00:00, empty if the track was never occupied
	 */
	public TreeMap<Double, Duration> getOccupancyMap(Track track) {
		TreeMap<Double, Duration> result = new TreeMap<Double, Duration>();
		List<double[]> intervals = occupancyMap.get(track);
		if (intervals == null) {
			return result;
		}
		List<double[]> sortedIntervals = new ArrayList<double[]>(intervals);
		sortedIntervals.sort(Comparator.comparingDouble(interval -> interval[0]));

		Double start = null;
		double end = 0;
		for (double[] interval : sortedIntervals) {
			if (start != null && interval[0] <= end) {
				end = Math.max(end, interval[1]);
				continue;
			}
			if (start != null) {
				result.put(start, Duration.fromTotalSecond(end - start));
			}
			start = interval[0];
			end = interval[1];
		}
		if (start != null) {
			result.put(start, Duration.fromTotalSecond(end - start));
		}
		return result;
	}

	private static double getSecondOfDay(Time time) {
		return time.getDifference(Time.getInstance(0, 0, 0)).getTotalSecond();
	}

	private static class PendingRecord {
		PendingRecord(AbstractTrainSimulator train, List<PendingNode> nodes, Time requestTime, Time grantTime) {
			this.train = train;
			this.nodes = nodes;
			this.requestTime = requestTime;
			this.grantTime = grantTime;
		}

		private AbstractTrainSimulator train;
		private List<PendingNode> nodes;
		private Time requestTime;
		private Time grantTime;
	}

	private Map<InfrastructureElement, List<double[]>> occupancyMap = new HashMap<InfrastructureElement, List<double[]>>();
	private List<PendingRecord> pendingRecords = new ArrayList<PendingRecord>();
}
