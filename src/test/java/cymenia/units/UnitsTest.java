/*
 * Checks that Length works as an ordered map key compared by value, negatives included, and that
 * velocity and mass conversions give the expected numbers.
 */
package cymenia.units;

import static org.junit.jupiter.api.Assertions.*;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class UnitsTest {

	@Test
	void lengthIsAnOrderedKeyComparedByValue() {
		TreeMap<Length, String> positions = new TreeMap<>();
		positions.put(Length.fromMeter(250), "b");
		positions.put(Length.fromMeter(-5), "a");
		positions.put(Length.fromMeter(1200), "c");
		// An equal Length replaces the value under the existing key, so the size stays 3.
		positions.put(Length.fromMeter(250), "b2");
		assertEquals(3, positions.size());
		assertEquals("b2", positions.get(Length.fromMeter(250)));
		// floorEntry returns the greatest key not above 1199.9 m, which is 250 m.
		assertEquals("b2", positions.floorEntry(Length.fromMeter(1199.9)).getValue());
		assertEquals(Length.fromMeter(-5), positions.firstKey());
	}

	@Test
	void convertsTheUnitsOfTheRollingStockFiles() {
		// 36 km/h divided by 3.6 gives 10 m/s.
		assertEquals(10, Velocity.fromKilometerPerHour(36).getMeterPerSecond(), 1e-12);
		assertEquals(1500, Mass.fromTon(1.5).getKilogram(), 1e-9);
		assertEquals(87, Mass.fromKilogram(87000).getTon(), 1e-9);
	}
}
