package cymenia.simulation.listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.ActionToGiveup;
import cymenia.dispatching.actions.MicroState;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Encodes dispatching actions as state-actions for the external dispatching
 * scripts.
 */
public class Utilities {

	/**
	 * Encodes the state of an action as it would be after the action: for each
	 * train with a predicted blocking-time stairway, the indices of its resources
	 * not yet released and their grant and release times in seconds after the
	 * state time. The concerned train comes first. Giving up delays the concerned
	 * train's resources from the conflicting one on until the other train of the
	 * conflict releases its resource.
	 * 
	 * @param action the action to encode
	 * @return the encoded state-action
	 */
	public static TFStateAction convert(Action action) {
		MicroState state = action.getState();
		AbstractTrainSimulator concernedTrain = action.getConcernedTrain();
		Time shiftFrom = null;
		double shift = 0;
		if (action instanceof ActionToGiveup) {
			OccupancyConflict conflict = ((ActionToGiveup) action).getConflict();
			TrainAttribute attribute = conflict.getAttribute(concernedTrain);
			TrainAttribute otherAttribute = conflict.getOtherAttribute(concernedTrain);
			shiftFrom = attribute.getResourceGrantTime();
			if (shiftFrom != null && otherAttribute.getResourceReleaseTime() != null) {
				shift = Math.max(0, otherAttribute.getResourceReleaseTime().getDifference(shiftFrom).getTotalSecond());
			}
		}

		List<int[]> resourceIndexList = new ArrayList<>();
		List<float[]> startList = new ArrayList<>();
		List<float[]> endList = new ArrayList<>();
		for (Map.Entry<AbstractTrainSimulator, List<MicroState.ResourceGrantReleaseTime>> entry : state.getOccupancy()
				.entrySet()) {
			List<Integer> indices = new ArrayList<>();
			List<Double> starts = new ArrayList<>();
			List<Double> ends = new ArrayList<>();
			for (MicroState.ResourceGrantReleaseTime occupation : entry.getValue()) {
				if (occupation.getReleaseTime() == null) {
					continue;
				}
				double start = occupation.getGrantTime() == null ? 0
						: Math.max(0, occupation.getGrantTime().getDifference(state.getTime()).getTotalSecond());
				double end = occupation.getReleaseTime().getDifference(state.getTime()).getTotalSecond();
				// skip resources already released before the state time
				if (end < 0) {
					continue;
				}
				if (shift > 0 && entry.getKey().equals(concernedTrain) && occupation.getGrantTime() != null
						&& occupation.getGrantTime().compareTo(shiftFrom) >= 0) {
					start += shift;
					end += shift;
				}
				indices.add(MicroState.getResourceArrayIndex(occupation.getResource()));
				starts.add(start);
				ends.add(end);
			}
			if (!indices.isEmpty()) {
				int position = entry.getKey().equals(concernedTrain) ? 0 : resourceIndexList.size();
				resourceIndexList.add(position, toIntArray(indices));
				startList.add(position, toFloatArray(starts));
				endList.add(position, toFloatArray(ends));
			}
		}
		return TFStateAction.create(resourceIndexList, startList, endList);
	}

	/**
	 * Encodes each of the actions, in their order.
	 * 
	 * @param actions the actions to encode
	 * @return the encoded state-actions
	 */
	public static List<TFStateAction> convert(List<Action> actions) {
		List<TFStateAction> stateActions = new ArrayList<>();
		for (Action action : actions) {
			stateActions.add(convert(action));
		}
		return stateActions;
	}

	/**
	 * @param sa an encoded state-action
	 * @return the list of its resource indices, start times and end times
	 */
	public static List convertTFStationActionAsList(TFStateAction sa) {
		List<List> list = new ArrayList<>();
		list.add(sa.getResourceIndexList());
		list.add(sa.getStartList());
		list.add(sa.getEndList());
		return list;
	}

	private static int[] toIntArray(List<Integer> values) {
		int[] array = new int[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		return array;
	}

	private static float[] toFloatArray(List<Double> values) {
		float[] array = new float[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i).floatValue();
		}
		return array;
	}

	private Utilities() {
	}
}
