package cymenia.simulation.train;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cymenia.rollingstock.dto.TrainClass;

/**
 * A group of trains by the name of their train class. There is one instance
 * per name, so equal groups are the same instance.
 */
public class TrainClassGroup {

	/**
	 * Gets the group of a train class
	 * 
	 * @param trainClass
	 *            the train class, or null
	 * @return the group of the train class's name; the group named "" for a
	 *         train class or name that is null
	 */
	public static TrainClassGroup getTrainClassGroup(TrainClass trainClass) {
		return groups.computeIfAbsent(getGroupName(trainClass), TrainClassGroup::new);
	}

	private TrainClassGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Checks whether a train class belongs to this group
	 * 
	 * @param trainClass
	 *            the train class, or null
	 * @return true if the train class has the name of this group
	 */
	public boolean isInclude(TrainClass trainClass) {
		return name.equals(getGroupName(trainClass));
	}

	private static String getGroupName(TrainClass trainClass) {
		return (trainClass == null || trainClass.getClassName() == null) ? "" : trainClass.getClassName();
	}

	@Override
	public String toString() {
		return "TrainClassGroup [name=" + name + "]";
	}

	private String name;

	// shared by all simulations, which may run in parallel
	private static Map<String, TrainClassGroup> groups = new ConcurrentHashMap<String, TrainClassGroup>();
}
