package cymenia.parser.railsys7.infrastructure.info;

import java.util.Collections;
import java.util.List;

import cymenia.atp.ATPSystem;

/**
 * A block: the nodes from its start signal to its end signal, the distant signal announcing the start signal, and its
 * train protection system.
 */
public class BlockInfo {

	public BlockInfo(List<String> nodes, String preSignal, ATPSystem atpSystem) {
		this.nodes = nodes;
		this.preSignal = preSignal;
		this.atpSystem = atpSystem;
	}

	public List<String> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	public String getPreSignal() {
		return preSignal;
	}

	public ATPSystem getATPSystem() {
		return atpSystem;
	}

	private List<String> nodes;
	private String preSignal;
	private ATPSystem atpSystem;
}
