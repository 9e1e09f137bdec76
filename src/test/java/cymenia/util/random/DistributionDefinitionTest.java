/*
 * check draws SIZE durations with seed 7. It requires the share of non-zero draws within 0.02,
 * their mean within 5 %, and every value between zero and the maximum, and that the same seed
 * gives the identical array again. The remaining tests apply it to exponential and Weibull
 * definitions and test the cap on long durations.
 */
package cymenia.util.random;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import cymenia.units.Duration;

class DistributionDefinitionTest {

	private static final int SIZE = 20000;

	private static void check(DistributionDefinition def, double share, double meanOfNonZero) {
		double[] seconds = Arrays.stream(def.createDisturbanceDuration(SIZE, 7)).mapToDouble(Duration::getTotalSecond).toArray();
		double[] nonZero = Arrays.stream(seconds).filter(s -> s > 0).toArray();
		assertEquals(share, nonZero.length / (double) SIZE, 0.02);
		assertEquals(meanOfNonZero, Arrays.stream(nonZero).average().getAsDouble(), meanOfNonZero * 0.05);
		assertTrue(Arrays.stream(seconds).allMatch(s -> s >= 0 && s <= DistributionDefinition.maxDisturbanceInSecond));
		assertArrayEquals(seconds, Arrays.stream(def.createDisturbanceDuration(SIZE, 7)).mapToDouble(Duration::getTotalSecond).toArray());
	}

	@Test
	void samplesExponentialDurations() {
		// Share 0.3 and a mean of 120 s, so about 6000 of the 20000 draws should be non-zero.
		check(DistributionDefinition.getExpotentialInstance(0.3, Duration.fromTotalSecond(120)), 0.3, 120);
	}

	@Test
	void samplesWeibullDurationsWithShapeAndScale() {
		// mean of Weibull(shape 2, scale 100) = 100 * Gamma(1.5) = 50 * sqrt(pi)
		check(DistributionDefinition.getWeibullInstance(0.5, 2, 100), 0.5, 50 * Math.sqrt(Math.PI));
	}

	@Test
	void capsLongDurationsAtTheMaximum() {
		// Shape 1 with scale 36000 s gives a mean of ten hours, so some of the 1000 draws exceed
		// the cap, and the maximum must equal it exactly.
		Duration[] durations = DistributionDefinition.getWeibullInstance(1, 1, 36000).createDisturbanceDuration(1000, 3);
		double max = Arrays.stream(durations).mapToDouble(Duration::getTotalSecond).max().getAsDouble();
		assertEquals(DistributionDefinition.maxDisturbanceInSecond, max);
	}
}
