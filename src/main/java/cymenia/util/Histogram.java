package cymenia.util;

import java.util.Map;
import java.util.TreeMap;

public class Histogram {

	/**
	 * Sums the counts of the given values into bins of the given width.
	 * 
	 * @param data counts by value
	 * @param binWidth width of a bin
	 * @param origin lower edge of one of the bins
	 * @return counts by lower bin edge, from the bin of the smallest to the bin of the largest value, empty bins with 0
	 */
	public static TreeMap<Double, Integer> getHistogrammData(TreeMap<Double, Integer> data, double binWidth, double origin){
		TreeMap<Double, Integer> histogramm = new TreeMap<Double, Integer>();
		if (data.isEmpty()){
			return histogramm;
		}
		long firstBin = getBin(data.firstKey(), binWidth, origin);
		long lastBin = getBin(data.lastKey(), binWidth, origin);
		for (long bin = firstBin; bin <= lastBin; bin++){
			histogramm.put(origin + bin * binWidth, 0);
		}
		for (Map.Entry<Double, Integer> entry : data.entrySet()){
			double key = origin + getBin(entry.getKey(), binWidth, origin) * binWidth;
			histogramm.put(key, histogramm.get(key) + entry.getValue());
		}
		return histogramm;
	}

	private static long getBin(double value, double binWidth, double origin){
		return (long) Math.floor((value - origin) / binWidth);
	}
}
