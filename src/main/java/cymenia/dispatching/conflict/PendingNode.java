/*
 * Records a pending wait caused by a conflict: when it starts, which train is hindered, which
 * train hinders it, and for how long. A node that is the root of a PendingChain takes its
 * consecutive duration from that chain. Nodes are compared by their conflict alone, so start time
 * and duration do not affect equality.
 */
package cymenia.dispatching.conflict;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class PendingNode {
	private Time startTime;
	private Conflict conflict;
	private AbstractTrainSimulator hinderedTrain;
	private AbstractTrainSimulator hinderingTrain;
	private Duration duration;

	private PendingChain asRootNodeChain;

	public static PendingNode create(Time time, Conflict conflict, Duration duration) {
		return new PendingNode(time, conflict, duration);
	}

	/**
	 * Takes the conflict's next train as hindered and its first train as hindering, and uses the
	 * duration the caller passes in.
	 */
	private PendingNode(Time time, Conflict conflict, Duration duration) {
		this.startTime = time;
		this.conflict = conflict;
		this.hinderedTrain = conflict.getNextTrain();
		this.hinderingTrain = conflict.getFirstTrain();
		this.duration = duration;

	}

	/**
	 * With isFCFS, the next train waits for the first and the duration is the overlap computed in
	 * the same direction. Otherwise both roles and the overlap are reversed.
	 */
	private PendingNode(Time time, OccupancyConflict conflict, boolean isFCFS) {
		this.startTime = time;
		this.conflict = conflict;
		this.hinderedTrain = isFCFS ? conflict.getAttributeNext().getTrainSimulator()
				: conflict.getAttributeFirst().getTrainSimulator();
		this.hinderingTrain = isFCFS ? conflict.getAttributeFirst().getTrainSimulator()
				: conflict.getAttributeNext().getTrainSimulator();
		this.duration = conflict.getOverlapingTime(isFCFS);
	}

	public final Time getStartTime() {
		return startTime;
	}

	public final Conflict getConflict() {
		return conflict;
	}

	public final AbstractTrainSimulator getHinderedTrain() {
		return hinderedTrain;
	}

	public final AbstractTrainSimulator getHinderingTrain() {
		return hinderingTrain;
	}

	public final Duration getDuration() {
		return duration;
	}

	/**
	 * Gives zero seconds when this node is not the root of any chain, and otherwise the chain's
	 * total pending time.
	 */
	public Duration calculationConsecutiveDuration() {
		if (asRootNodeChain != null) {
			return asRootNodeChain.getTotalPendingTime();
		}
		return Duration.fromTotalSecond(0.0);
	}

	public final boolean isDirectRelevant(PendingNode another) {
		// True when the two nodes share any train in any role, for example when this node's
		// hindering train is the other node's hindered train.
		if (getHinderedTrain().equals(another.getHinderedTrain())
				|| getHinderedTrain().equals(another.getHinderingTrain())
				|| getHinderingTrain().equals(another.getHinderedTrain())
				|| getHinderingTrain().equals(another.getHinderingTrain())) {
			return true;
		}
		return false;
	}

	void setChainForRootNood(PendingChain pendingChain) {
		this.asRootNodeChain = pendingChain;
	}

	public final PendingChain asRootNodeChain() {
		return asRootNodeChain;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((conflict == null) ? 0 : conflict.hashCode());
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
		PendingNode other = (PendingNode) obj;
		if (conflict == null) {
			if (other.conflict != null)
				return false;
		} else if (!conflict.equals(other.conflict))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return conflict + ", duration=" + duration;
	}

}
