/*
 * Writes 21 rows to a CSV file, with x from 0 to 5 in steps of 0.25, y = 1/((x²+1)(x²+4)) and 2y.
 * Reading it back must leave x as written and scale each output column. Learning then runs 30
 * rounds with standard output captured, and the last printed cost must be below 90 % of the first.
 */
package ml.supervise;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupervisedLearningTest {

	@Test
	void readsScaledDataAndLowersTheCost(@TempDir Path dir) throws Exception {
		StringBuilder csv = new StringBuilder();
		for (int i = 0; i <= 20; i++) {
			double x = i * 0.25, y = 1 / ((x * x + 1) * (x * x + 4));
			csv.append(x + "," + y + "," + 2 * y + "\n");
		}
		Files.writeString(dir.resolve("data.csv"), csv);
		List<TrainingData> data = TrainingDataReader.readTrainingData(dir.resolve("data.csv"));
		assertEquals(21, data.size());
		// Row 3 holds x = 3 × 0.25 = 0.75, unscaled.
		assertEquals(0.75, data.get(3).getX()[0]);
		for (int i : new int[] { 0, 1 }) {
			double[] y = data.stream().mapToDouble(d -> d.getY()[i]).toArray();
			assertEquals(0, Arrays.stream(y).sum(), 1e-9);
			// y falls as x grows, so row 0 holds the largest value and row 20 the smallest. Each
			// column must therefore sum to zero and span 100 across the rows.
			assertEquals(100, y[0] - y[20], 1e-9);
		}

		SupervisedLearning learning = new SupervisedLearning(data, 1, 2, new double[] { 200, 200, 1, 2 });
		learning.setMaxRound(30);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is redirected to capture the printed costs and restored in finally, even
		// if learning throws.
		System.setOut(new PrintStream(printed));
		try {
			learning.learn(0);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\\R");
		double first = Double.parseDouble(lines[0]);
		double last = Double.parseDouble(lines[30].split(" ")[1]);
		assertTrue(last < 0.9 * first, first + " -> " + last);
	}
}
