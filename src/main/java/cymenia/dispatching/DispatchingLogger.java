package cymenia.dispatching;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.MicroState;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;
import cymenia.util.LoggerUtility;

/**
 * Utility for log files related to dispatching strategy.<br>
 * 
 * File names are begun with "DISP_LABEL" or "DISP_STATE_".<br>
 * These files are in CSV format.<br>
 * 
 */
public class DispatchingLogger {

	/*
	 * Logging for dispatching, for finding the best dispatching scheme if states provided
	 */
	private Logger LOGGER_STATE;

	/*
	 * Logging for pending time, for learning and predicting adjusted traveling time
	 */
	private Logger LOGGER_LABEL;

	/*
	 * Maximum number of trains in one state
	 */
	private int MAX_TRAINNUM = 40;

	/*
	 * Prefix for file names
	 */
	private String prefix;

	/**
	 * Set whether or not output files
	 */
	private boolean isLogger = false;

	public static DispatchingLogger getInstance() {
		return new DispatchingLogger();
	}

	protected DispatchingLogger() {
		// prepare date prefix
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		prefix = dateFormat.format(cal.getTime());
	}

	/**
	 * Log information on some micro-state and action selected in the state which make occupied important resources and
	 * pending time of trains
	 * 
	 * @param action
	 */
	public void logAction(Action action) {
		if (!isLogger) {
			return;
		}

		if (action != null) {
			HashMap<AbstractTrainSimulator, Integer> trainMap = getRandomMap(action.getState().getOccupancy().keySet());
			// write a file for each action containing the full information on the state on which the action is executed.
			outputActionWithState(action, trainMap);

			// hold a simpler information for calculation of adjusted travel time
			simpleActions.add(new SimpleAction(action.getState().getId(), action.getState().getTime(), action
					.getConcernedTrain(), trainMap));
		}
	}

	/**
	 * Create random ID for trains in train map<br>
	 * This is just for convenience of training machine learning
	 * 
	 * @param set
	 * @return
	 */
	private HashMap<AbstractTrainSimulator, Integer> getRandomMap(Set<AbstractTrainSimulator> set) {
		HashMap<AbstractTrainSimulator, Integer> trainMap = new HashMap<AbstractTrainSimulator, Integer>();

		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < MAX_TRAINNUM; i++) {
			indices.add(i);
		}
		Collections.shuffle(indices);

		int count = 0;
		for (AbstractTrainSimulator train : set) {
			trainMap.put(train, indices.get(count));
			count++;
		}
		return trainMap;
	}

	/**
	 * Log information on pending time of trains as a result of action
	 * 
	 * @param concernedTrain
	 * @param pendingNodes
	 */
	public void logPendingNodes(AbstractTrainSimulator concernedTrain, List<PendingNode> pendingNodes) {
		if (!isLogger) {
			return;
		}

		// hold it until pending information is determined
		this.pendings = pendingNodes;
	}

	public List<PendingNode> getPendings() {
		return this.pendings;
	}

	/**
	 * Output a file of a dispatching state with maximum resource grant time and release time for each train which relate
	 * to the resource
	 * 
	 * @param action
	 * @param trainMap
	 */
	private void outputActionWithState(Action action, HashMap<AbstractTrainSimulator, Integer> trainMap) {
		if (!isLogger) {
			return;
		}

		// prepare new file to output
		LOGGER_STATE = LoggerUtility.getLogger("DISP_STATE_" + prefix + "_" + action.getState().getId() + ".csv", true);

		// output first line containing general information
		StringBuffer sb = new StringBuffer();

		int currentY = 0;
		sb.append("0;");
		// dispatching action type
		if (action.getActionType() == Action.GIVEUP) {
			sb.append("0;");
		} else {
			sb.append("1");
		}
		LOGGER_STATE.info(sb.toString());

		// train concerned with the action
		currentY++;
		sb = new StringBuffer();
		sb.append(currentY + trainMap.get(action.getConcernedTrain()));
		sb.append(";");
		sb.append("1");
		LOGGER_STATE.info(sb.toString());

		currentY = currentY + MAX_TRAINNUM;

		HashMap<AbstractTrainSimulator, List<MicroState.ResourceGrantReleaseTime>> occupancy = action.getState()
				.getOccupancy();
		if (occupancy.size() > MAX_TRAINNUM) {
			// throw exception if MAX_TRAINNUM is not sufficient to describe the states
			MAX_TRAINNUM = occupancy.size();
			throw new IllegalArgumentException();
		}

		// record resource grant and release for all trains
		for (Map.Entry<AbstractTrainSimulator, List<MicroState.ResourceGrantReleaseTime>> entry : occupancy.entrySet()) {
			AbstractTrainSimulator train = entry.getKey();
			List<MicroState.ResourceGrantReleaseTime> list = entry.getValue();
			int indexTrain = trainMap.get(train);
			for (MicroState.ResourceGrantReleaseTime t : list) {
				// calculate from the state start time to each grant time or release time
				double grantSeconds = t.getGrantTime().getDifference(action.getState().getTime()).getTotalSecond();
				double releaseSeconds = t.getReleaseTime().getDifference(action.getState().getTime()).getTotalSecond();

				// skip resources already released before the state time
				if (releaseSeconds < 0) {
					continue;
				}

				if (grantSeconds < 0) {
					grantSeconds = 0;
				}

				// specify resource ID
				int indexResource = MicroState.getResourceArrayIndex(t.getResource());

				// grant time, clamped to zero
				sb = new StringBuffer();
				sb.append(currentY + MicroState.getResources().length * indexTrain * 2 + indexResource * 2);
				sb.append(";");
				sb.append(grantSeconds);
				LOGGER_STATE.info(sb.toString());

				// release time
				sb = new StringBuffer();
				sb.append(currentY + MicroState.getResources().length * indexTrain * 2 + indexResource * 2 + 1);
				sb.append(";");
				sb.append(releaseSeconds);
				LOGGER_STATE.info(sb.toString());
			}
		}
	}

	/**
	 * Output labels (= affected trains) to a file for machine learning
	 */
	public void outputLabelsForInfluencedTrains() {
		if (!isLogger) {
			return;
		}

		LOGGER_LABEL = LoggerUtility.getLogger("DISP_LABEL_" + prefix + ".csv", true);

		HashMap<AbstractTrainSimulator, List<PendingNode>> pendingMap = getPendingMap();

		// create label files from above information
		for (SimpleAction simpleAction : simpleActions) {
			StringBuffer sb = new StringBuffer();
			sb.append(simpleAction.getStateId());
			sb.append(";");

			boolean[] labels = new boolean[MAX_TRAINNUM];
			// iterate trains affected by the action associated with current entry
			// affected means that pending time may be occured if the action is executed
			HashSet<AbstractTrainSimulator> influencedTrains = getInfluencedTrains(pendingMap, simpleAction);
			for (AbstractTrainSimulator train : influencedTrains) {
				labels[simpleAction.getTrainMap().get(train)] = true;
			}

			// number of trains
			sb.append(simpleAction.getTrainMap().size());
			sb.append(";");
			// number of influenced trains
			sb.append(influencedTrains.size());
			sb.append(";");

			// trainMap and labels
			for (boolean label : labels) {
				sb.append(label ? "1;" : "0;");
			}

			LOGGER_LABEL.info(sb.toString());
		}
	}

	/**
	 * Output labels (= pending time of each train) to a file for machine learning
	 */
	public void outputLabelsForPendingTime() {
		if (!isLogger) {
			return;
		}

		LOGGER_LABEL = LoggerUtility.getLogger("DISP_LABEL" + prefix + ".csv", true);

		HashMap<AbstractTrainSimulator, List<PendingNode>> pendingMap = getPendingMap();

		// create label files from above information
		for (SimpleAction simpleAction : simpleActions) {

			// skip if there is only one train is relating
			if (simpleAction.getTrainMap().size() <= 1) {
				continue;
			}

			StringBuffer sb = new StringBuffer();
			sb.append(simpleAction.getStateId());
			sb.append(";");

			AbstractTrainSimulator[] trainArray = new AbstractTrainSimulator[MAX_TRAINNUM];
			for (Map.Entry<AbstractTrainSimulator, Integer> entry : simpleAction.getTrainMap().entrySet()) {
				trainArray[entry.getValue()] = entry.getKey();
			}

			// number of trains
			sb.append(simpleAction.getTrainMap().size());
			sb.append(";");
			// number of influenced trains

			sb.append(simpleAction.getTrainMap().size());
			sb.append(";");

			// trainMap and labels
			for (int i = 0; i < MAX_TRAINNUM; i++) {
				double pendingTime = 0;
				if (trainArray[i] != null) {
					List<PendingNode> pendingList = pendingMap.get(trainArray[i]);
					if (pendingList != null) {
						for (PendingNode node : pendingList) {
							if (node.getHinderedTrain().equals(trainArray[i])
									&& node.getStartTime().compareTo(simpleAction.getTime()) > 0) {
								pendingTime = pendingTime + node.getDuration().getTotalSecond();
							}
						}
					}
				}

				sb.append(pendingTime);
				sb.append(";");
			}

			LOGGER_LABEL.info(sb.toString());
		}
	}

	private HashMap<AbstractTrainSimulator, List<PendingNode>> getPendingMap() {
		// create a map from each hindered or hindering train to its pending nodes
		HashMap<AbstractTrainSimulator, List<PendingNode>> pendingMap = new HashMap<AbstractTrainSimulator, List<PendingNode>>();
		for (PendingNode node : pendings) {
			List<PendingNode> pendingList = pendingMap.get(node.getHinderedTrain());
			if (pendingList == null) {
				pendingList = new ArrayList<PendingNode>();
				pendingMap.put(node.getHinderedTrain(), pendingList);
			}
			pendingList.add(node);

			pendingList = pendingMap.get(node.getHinderingTrain());
			if (pendingList == null) {
				pendingList = new ArrayList<PendingNode>();
				pendingMap.put(node.getHinderingTrain(), pendingList);
			}
			pendingList.add(node);
		}
		return pendingMap;
	}

	/**
	 * Collects the trains connected to the concerned train by pending nodes after the action time
	 * 
	 * @param pendingMap
	 * @param simpleAction
	 * @return
	 */
	private HashSet<AbstractTrainSimulator> getInfluencedTrains(
			HashMap<AbstractTrainSimulator, List<PendingNode>> pendingMap, SimpleAction simpleAction) {
		HashSet<AbstractTrainSimulator> influencedTrains = new HashSet<AbstractTrainSimulator>();
		influencedTrains.add(simpleAction.getConcernedTrain());

		int lastSize = 0;
		// continue iteration as long as the influencedTrains is expanded
		while (lastSize != influencedTrains.size()) {
			lastSize = influencedTrains.size();

			for (Map.Entry<AbstractTrainSimulator, List<PendingNode>> entry : pendingMap.entrySet()) {
				for (PendingNode node : entry.getValue()) {
					// the case where the node is beyond state should not be considered
					if (!simpleAction.getTrainMap().containsKey(node.getHinderedTrain())
							|| !simpleAction.getTrainMap().containsKey(node.getHinderingTrain())
							|| node.getStartTime().compareTo(simpleAction.getTime()) <= 0) {
						continue;
					}

					if (influencedTrains.contains(node.getHinderingTrain())
							&& !influencedTrains.contains(node.getHinderedTrain())) {
						influencedTrains.add(node.getHinderedTrain());
					}

					if (!influencedTrains.contains(node.getHinderingTrain())
							&& influencedTrains.contains(node.getHinderedTrain())) {
						influencedTrains.add(node.getHinderingTrain());

					}
				}
			}
		}
		return influencedTrains;
	}

	/**
	 * Executed simple actions before determining its pending nodes
	 */
	private List<SimpleAction> simpleActions = new ArrayList<SimpleAction>();

	/**
	 * Pendings between pairs of trains, from latest state executed
	 */
	private List<PendingNode> pendings = new ArrayList<PendingNode>();

	/**
	 * A simple description of an action executed in a state
	 * 
	 */
	class SimpleAction {
		private int stateId;

		private Time time;

		private AbstractTrainSimulator concernedTrain;

		private HashMap<AbstractTrainSimulator, Integer> trainMap;

		SimpleAction(int id, Time time, AbstractTrainSimulator concernedTrain,
				HashMap<AbstractTrainSimulator, Integer> trainMap) {
			this.stateId = id;
			this.time = time;
			this.concernedTrain = concernedTrain;
			this.trainMap = trainMap;
		}

		public final int getStateId() {
			return stateId;
		}

		public final Time getTime() {
			return time;
		}

		public final AbstractTrainSimulator getConcernedTrain() {
			return concernedTrain;
		}

		public HashMap<AbstractTrainSimulator, Integer> getTrainMap() {
			return trainMap;
		}
	}

}
