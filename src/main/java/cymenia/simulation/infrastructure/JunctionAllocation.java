package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * The occupation of a junction (turnout, crossing, slip): the junction is one
 * conflict point, so a train on any of its links conflicts with every edge of
 * it.
 */
class JunctionAllocation implements IInfrastructureElementAllocation {

	static JunctionAllocation create(InfrastructureElement element) {
		return new JunctionAllocation(element);
	}

	private JunctionAllocation(InfrastructureElement element) {
		this.element = element;
	}

	@Override
	public Set<AbstractTrainSimulator> getOccupiers(LinkEdge edge) {
		return new LinkedHashSet<>(trains);
	}

	@Override
	public void occupy(AbstractTrainSimulator train, LinkEdge edge) {
		trains.add(train);
		edges.add(edge);
	}

	@Override
	public void release(AbstractTrainSimulator train, LinkEdge edge) {
		for (int i = 0; i < trains.size(); i++) {
			if (trains.get(i).equals(train) && edges.get(i).equals(edge)) {
				trains.remove(i);
				edges.remove(i);
				return;
			}
		}
	}

	@Override
	public String toString() {
		return "JunctionAllocation[" + element + ", " + trains + "]";
	}

	private final InfrastructureElement element;
	// the occupations in granting order: trains.get(i) occupies edges.get(i)
	private final List<AbstractTrainSimulator> trains = new ArrayList<>();
	private final List<LinkEdge> edges = new ArrayList<>();
}
