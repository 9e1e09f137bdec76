package cymenia.simulation.infrastructure;

import java.util.LinkedHashSet;
import java.util.Set;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * The occupation of a junction (turnout, crossing, slip): the junction is one
 * conflict point, so a train on any of its links conflicts with every edge of
 * it.
 */
class JunctionAllocation extends TrackAllocation {

	static JunctionAllocation create(InfrastructureElement element) {
		return new JunctionAllocation(element);
	}

	private JunctionAllocation(InfrastructureElement element) {
		super(element);
	}

	@Override
	public Set<AbstractTrainSimulator> getOccupiers(LinkEdge edge) {
		return new LinkedHashSet<>(trains);
	}
}
