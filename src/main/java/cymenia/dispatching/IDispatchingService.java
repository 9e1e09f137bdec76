package cymenia.dispatching;

import java.util.List;

import cymenia.dispatching.actions.Action;

/**
 * Dispatching service interface providing operation on dispatching service.
 *
 */
public interface IDispatchingService {
	void start();

	void stop();

	int determineAction(List<Action> actions);
}
