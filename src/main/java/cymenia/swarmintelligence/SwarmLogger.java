/*
 * Collects the distinct swarms recorded in a swarm timeline and derives two statistics from them:
 * how many swarms have each train count, and how long terminated swarms lasted. The constructor
 * gathers the swarms once. While the simulation is running it keeps only non-terminated swarms.
 * Both statistics methods read that fixed collection.
 */
package cymenia.swarmintelligence;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

import cymenia.units.Time;
import cymenia.util.Histogram;

public class SwarmLogger {

	public static SwarmLogger getInstance(ConcurrentSkipListMap<Time, Set<Swarm>> swarmTimeLine, boolean isRunning) {
		return new SwarmLogger(swarmTimeLine, isRunning);
	}
	
	/**
	 * Walks every time entry. A swarm kept across several build steps appears in many entries, but
	 * it is stored once because the TreeSet drops entries that its ordering treats as equal.
	 */
	private SwarmLogger(ConcurrentSkipListMap<Time, Set<Swarm>> swarmTimeLine, boolean isRunning) {
		this.swarmTimeLine = swarmTimeLine;
		for (Map.Entry<Time, Set<Swarm>> entry : this.swarmTimeLine.entrySet()) {
			if (isRunning) {
				for (Swarm swarm : entry.getValue()) {
					if (!swarm.isTerminated()) {
						this.swarmSet.add(swarm);
					}
				}
			} else {
				this.swarmSet.addAll(entry.getValue());
			}
		}
		
	}
	
	/**
	 * Returns distribution of train number in a swarm. 
	 * Key is the number of train number in a swarm.
	 * Value is number of swarm where that many train numbers exists.
	 * @return
	 */
	public TreeMap<Integer, Integer> getNumberMap() {
		// Example: swarms with 2, 2 and 3 trains give {2=2, 3=1}.
		TreeMap<Integer, Integer> numberMap = new TreeMap<Integer, Integer>();
		for (Swarm swarm : swarmSet) {
			int num = swarm.getTrains().size();
			if (numberMap.containsKey(num)) {
				numberMap.put(num, numberMap.get(num) + 1);
			} else {
				numberMap.put(num, 1);
			}
		}
		return numberMap;
	}
	
	/**
	 * Returns distribution of durations as histogramm data.
	 * @return
	 */
	public TreeMap<Double, Integer> getPendingDurationHistogramm() {
		TreeMap<Double, Integer> data = new TreeMap<Double, Integer>();
		for (Swarm swarm : swarmSet) {
			// Only terminated swarms have a termination time to measure. Durations are counted per
			// exact value in seconds before the counts are passed on.
			if (swarm.isTerminated()) {
				double durationSeconds = swarm.getTerminationTime().getDifference(swarm.getCreationTime()).getTotalMilliSecond() / 1000.0;
				if (data.containsKey(durationSeconds)) {
					data.put(durationSeconds, data.get(durationSeconds) + 1);
				} else {
					data.put(durationSeconds, 1);
				}	
			}
		}
		return Histogram.getHistogrammData(data, 60.0, 0.0);
	}
	
	public final Collection<Swarm> getSwarmSet() {
		return Collections.unmodifiableSet(swarmSet);
	}
	
	/**
	 * Field initializers run before the constructor body, so this set exists when the constructor
	 * fills it.
	 */
	private TreeSet<Swarm> swarmSet = new TreeSet<Swarm>();
	private ConcurrentSkipListMap<Time, Set<Swarm>> swarmTimeLine = new ConcurrentSkipListMap<Time, Set<Swarm>>(); 
}
