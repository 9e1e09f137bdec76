/*
 * Chooses an action index at random, with empty start and stop hooks.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cymenia.dispatching.actions.Action;

/**
 * Picks one of the given actions at random.
 */
class RandomDispachingService implements IDispatchingService {

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public int determineAction(List<Action> actions) {
		double minValue = Double.MAX_VALUE;
		int index = 0;
		List<Double> results = new ArrayList<>();
		for (int i = 0; i < actions.size(); i++) {
			results.add(new Random().nextDouble());
		}
		// The index of the smallest draw wins: draws 0.7, 0.2, 0.5 give index 1, and an empty list
		// returns 0.
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i) < minValue) {
				index = i;
				minValue = results.get(i);
			}
		}
		return index;
	}
}
