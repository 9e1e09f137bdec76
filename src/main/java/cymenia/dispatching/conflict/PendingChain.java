package cymenia.dispatching.conflict;

import java.util.List;

import cymenia.units.Duration;

/**
 * Chain of pending nodes that hinder one another, starting at a root node.
 */
public class PendingChain {

	PendingChain(List<PendingNode> nodes) {
		this.nodes = nodes;
	}

	/**
	 * @return the sum of the pending durations of the nodes in the chain
	 */
	public Duration getTotalPendingTime() {
		double seconds = 0;
		for (PendingNode node : nodes) {
			seconds += node.getDuration().getTotalSecond();
		}
		return Duration.fromTotalSecond(seconds);
	}

	private List<PendingNode> nodes;
}
