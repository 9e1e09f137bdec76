package cymenia.swarmintelligence;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import cymenia.common.IdObject;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Swarms are collection of trains with known conflicts between them.
 * Swarms have a lifetime from creation time until termination time.
 */
public class Swarm extends IdObject implements Comparable<Swarm>{

	public static Swarm create(Integer id, Set<AbstractTrainSimulator> trainSet, Time creationTime) {
		return new Swarm(id, trainSet, creationTime);
	}
	
	public static Swarm create(Integer id, AbstractTrainSimulator train, Time creationTime) {
		Set<AbstractTrainSimulator> trainSet = new HashSet<AbstractTrainSimulator>();
		trainSet.add(train);
		return new Swarm(id, trainSet, creationTime);
	}

	private Swarm(Integer id, Set<AbstractTrainSimulator> trainSet, Time creationTime) {
		this.id = id;
		this.trainSet.addAll(trainSet);
		this.creationTime = creationTime;
		this.terminationTime = null;
	}
	
	public Set<AbstractTrainSimulator> getTrains() {
		return Collections.unmodifiableSet(trainSet);
	}
	
	public Time getCreationTime() {
		return this.creationTime;
	}
	
	public Time getTerminationTime() {
		return this.terminationTime;
	}
	
	public boolean isTerminated() {
		if (terminationTime != null) {
			return true;
		}
		return false;
	}
	
	void terminate(Time time) {
		this.terminationTime = time;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Id: ");
		sb.append(id);
		sb.append(" Creation Time: ").append(creationTime);
		sb.append("Termination Time: ").append(terminationTime);
		sb.append(System.lineSeparator());
		sb.append(" [");
		for (AbstractTrainSimulator train : trainSet) {
			sb.append(train.getTrain().getNumber());
			sb.append(";");
		}
		sb.append("] ");
		sb.append(System.lineSeparator());
		return sb.toString();
	}
	
	/**
	 * Swarm is natural ordered by id. This results the order of creation time.  
	 */
	@Override
	public int compareTo(Swarm another) {
		return id.compareTo(another.getId());
	}

	/**
	 * Set of train simulator, which are member of a swarm. 
	 */
	private Set<AbstractTrainSimulator> trainSet = new HashSet<AbstractTrainSimulator>();
	
	/**
	 * Logical time when a swarm was created.
	 */
	private Time creationTime;

	/**
	 * Logical time when a swarm was terminated. 
	 * Null means swarm is still alive. 
	 */
	private Time terminationTime;

	private static final long serialVersionUID = 1L;
}
