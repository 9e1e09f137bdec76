/*
 * Loads a comma-separated file into TrainingData entries, each holding one x value and two y
 * values. It then rescales each y column in place: the column mean is subtracted, and the result
 * is divided by the column range and multiplied by 100. An empty file yields an empty list.
 */
package ml.supervise;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class TrainingDataReader {
	/**
	 * Reads comma separated training data (x, y0, y1) and scales the y values.
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static List<TrainingData> readTrainingData(Path path) throws FileNotFoundException, IOException {
		List<TrainingData> trainingData = new ArrayList<TrainingData>();

		int interval = 1;

		try (InputStream in = new FileInputStream(path.toFile());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));) {

			String line = null;
			// With interval 1, count always resets to 1 and stays at least interval, so every line
			// is kept.
			int count = interval;
			while ((line = reader.readLine()) != null) {
				if (count >= interval) {
					count = 1;
					// Each line needs at least three numeric fields; fields after the third are
					// ignored.
					String[] infoArray = line.split(",");
					TrainingData dataEntry = new TrainingData(1, 2);
					dataEntry.setData(Double.parseDouble(infoArray[0]), new double[] { Double
							.parseDouble(infoArray[1]), Double.parseDouble(infoArray[2]) });
					trainingData.add(dataEntry);
					continue;
				} else {
					count++;
					continue;
				}
			}

			// scale y value
			double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE };
			// Extremes start at opposite limits so the first entry replaces both.
			double[] min = { Double.MAX_VALUE, Double.MAX_VALUE };
			double[] sum = { 0, 0 };
			for (TrainingData entry : trainingData) {
				for (int i = 0; i < 2; i++) {
					if (entry.getY()[i] > max[i]) {
						max[i] = entry.getY()[i];
					}
					if (entry.getY()[i] < min[i]) {
						min[i] = entry.getY()[i];
					}
					sum[i] += entry.getY()[i];

				}
			}

			// a column that holds one value has no range to divide by
			for (TrainingData entry : trainingData) {
				for (int i = 0; i < 2; i++) {
					// For example, y values 2, 4 and 6 give mean 4 and range 4, so 2 becomes
					// 100*(2-4)/4 = -50.
					entry.getY()[i] = 100 * (entry.getY()[i] - sum[i] / trainingData.size())
							/ (max[i] > min[i] ? max[i] - min[i] : 1);
				}
			}

		}

		return trainingData;
	}
}
