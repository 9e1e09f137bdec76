package cymenia.parser.railsys7.infrastructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;

/**
 * Builds the path of a block or a station route from its node list: it walks from the start position through the
 * joined ports to the end position, and takes the branch of a facing junction that leads to the next listed node.
 */
class PathSearchUtility {

	/**
	 * @param rslData the data, for the node at each port
	 * @param elementMap the elements by name; a junction's name is its node id, so the search reads it from the
	 *            element itself
	 */
	PathSearchUtility(RSLData rslData, Map<String, InfrastructureElement> elementMap) {
		this.rslData = rslData;
	}

	/**
	 * @return the path from the start to the end position along the nodes, or null if the nodes lead elsewhere
	 */
	LinkPath parsePath(RelativePosition startPos, RelativePosition endPos, List<String> nodeIds) {
		Link startLink = startPos.getLink();
		Link endLink = endPos.getLink();
		List<LinkEdge> edges = new ArrayList<>();

		if (startLink.equals(endLink) && startPos.getDistance().getMeter() <= endPos.getDistance().getMeter()) {
			edges.add(LinkEdge.create(startLink, startPos.getDistance(), endPos.getDistance()));
			return LinkPath.create(edges);
		}

		edges.add(LinkEdge.createFromStart(startLink, startPos.getDistance()));
		Port port = startLink.getEndPort().getNeighbour();

		// every step passes a listed node, so more steps than nodes means a loop
		for (int steps = 0; port != null && steps <= nodeIds.size(); steps++) {
			InfrastructureElement element = port.getInfrastructureElement();
			List<Link> candidates = element.getLinksStartFrom(port);

			if (candidates.contains(endLink)) {
				edges.add(LinkEdge.createToEnd(endLink, endPos.getDistance()));
				return LinkPath.create(edges);
			}

			Link link = candidates.size() == 1 ? candidates.get(0) : findBranch(element, candidates, nodeIds);
			if (link == null || !nodeIds.contains(rslData.getPortMap().get(link.getEndPort()))) {
				return null;
			}

			edges.add(LinkEdge.create(link));
			port = link.getEndPort().getNeighbour();
		}

		return null;
	}

	private Link findBranch(InfrastructureElement inJunction, List<Link> inCandidates, List<String> inNodeIds) {
		int index = inNodeIds.indexOf(inJunction.getName());
		if (index < 0 || index + 1 >= inNodeIds.size()) {
			return null;
		}

		for (Link link : inCandidates) {
			if (inNodeIds.get(index + 1).equals(rslData.getPortMap().get(link.getEndPort()))) {
				return link;
			}
		}
		return null;
	}

	private RSLData rslData;
}
