package cymenia.simulation.calibration;

import cymenia.units.Duration;

/**
 * Accumulates the delays of one train class group at one station: their
 * count, their mean over all records and the share of delayed (> 0 s)
 * records. A null delay is no record.
 */
class StatisticAttribute {

	/**
	 * Creates an attribute with a first delay
	 * 
	 * @param delay
	 *            the delay, or null
	 */
	StatisticAttribute(Duration delay) {
		addDelay(delay);
	}

	/**
	 * Creates an aggregate attribute
	 * 
	 * @param totalDelay
	 *            the sum of the delays
	 * @param delayedCount
	 *            the number of delayed records
	 * @param count
	 *            the number of records
	 */
	StatisticAttribute(Duration totalDelay, int delayedCount, int count) {
		this.totalMilliSecond = totalDelay.getTotalMilliSecond();
		this.delayedCount = delayedCount;
		this.count = count;
	}

	void addDelay(Duration delay) {
		if (delay == null) {
			return;
		}
		count++;
		totalMilliSecond += delay.getTotalMilliSecond();
		if (delay.getTotalMilliSecond() > 0) {
			delayedCount++;
		}
	}

	Duration getMean() {
		return Duration.fromTotalMilliSecond(count > 0 ? totalMilliSecond / count : 0);
	}

	double getProbability() {
		return count > 0 ? delayedCount / (double) count : 0;
	}

	int getCount() {
		return count;
	}

	private double totalMilliSecond;
	private int delayedCount;
	private int count;
}
