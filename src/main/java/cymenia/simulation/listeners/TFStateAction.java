package cymenia.simulation.listeners;

import java.util.Collections;
import java.util.List;

/**
 * Encoded state-action: for each train, the indices of its predicted resources
 * and their grant (start) and release (end) times in seconds.
 */
public class TFStateAction {

	public static TFStateAction create(List<int[]> resourceIndexList, List<float[]> startList,
			List<float[]> endList) {
		return new TFStateAction(resourceIndexList, startList, endList);
	}

	private TFStateAction(List<int[]> resourceIndexList, List<float[]> startList, List<float[]> endList) {
		this.resourceIndexList = resourceIndexList;
		this.startList = startList;
		this.endList = endList;
	}

	public List<int[]> getResourceIndexList() {
		return Collections.unmodifiableList(resourceIndexList);
	}

	public List<float[]> getStartList() {
		return Collections.unmodifiableList(startList);
	}

	public List<float[]> getEndList() {
		return Collections.unmodifiableList(endList);
	}

	private List<int[]> resourceIndexList;
	private List<float[]> startList;
	private List<float[]> endList;
}
