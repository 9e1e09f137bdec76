/*
 * Tests the running dynamics. The first test parses rolling stock from data/example and builds a
 * 2000 m track limited to 100 km/h. It sums distance, duration and speed over every point of the
 * minimum-running-time sections from standstill to standstill and compares them with the
 * closed-form accelerate, cruise and brake result. The second test builds a course that stands 60
 * s at its start and reads its dynamics at 0 m with either flag value.
 */
package cymenia.simulation.runingdynamics.sections;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.parser.railsys7.rollingstock.RollingStockParser;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.service.ServiceUtility;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

class MovingSectionTest {

	@Test
	void runsAPlainTrackInTheHandComputedTime() {
		ServiceUtility rollingStock = new ServiceUtility();
		RollingStockParser.getInstance(Path.of("data/example"), rollingStock).parse();
		// RB 101: 0.8 m/s² up, 0.7 m/s² braking; ET425's traction allows more than 0.8 m/s² up to 100 km/h
		TrainDefinition rb = rollingStock.getRollingStockService().findTrainDefinitionByCode("101");
		InfrastructureElement track = InfrastructureElement.createTrack(null, "T", null, null);
		track.getLinks().forEach(link -> link.setGeometry(SimpleGeometry.create(Length.fromMeter(2000), kmh(100))));

		// last starts at -1, so the final assertion fails if no point is produced.
		double meters = 0, seconds = 0, top = 0, last = -1;
		for (CharacteristicSection section : MovingSection.getInstance(List.of(LinkEdge.create(track.findLink(1, 2))), rb)
				.buildCharacteristicsSectionsWithMinRunningTime(kmh(0), kmh(0)))
			for (BehaviorSection behavior : section.getBehaviorSections())
				for (DiscretePoint point : behavior.getPoints()) {
					meters += point.getDistance().getMeter();
					seconds += point.getDuration().getTotalSecond();
					last = point.getVelocity().getKilometerPerHour();
					top = Math.max(top, last);
				}

		// accelerate at a to v, cruise, brake at b to a stop: v/a + v/b + (2000 m - v²/2a - v²/2b) / v = 109.20 s
		double v = 100 / 3.6, a = 0.8, b = 0.7;
		// With v = 27.78 m/s, the terms are 34.72 s to accelerate over 482.25 m and 39.68 s to
		// brake over 551.15 m. The remaining 966.6 m at v take 34.80 s, for 109.20 s in all.
		assertEquals(v / a + v / b + (2000 - v * v / (2 * a) - v * v / (2 * b)) / v, seconds, 1e-3);
		assertEquals(2000, meters, 1e-9);
		assertEquals(100, top, 1e-9);
		assertEquals(0, last, 1e-3);
	}

	@Test
	void aCourseThatStandsAtItsStartReachesItBeforeTheStandstill() {
		InfrastructureElement track = InfrastructureElement.createTrack(null, "T", null, null);
		track.getLinks().forEach(link -> link.setGeometry(SimpleGeometry.create(Length.fromMeter(2000), kmh(100))));
		Time start = Time.getInstance(8, 0, 0);
		// stands 60 s, as the course of a late start does, then runs the track in 100 s
		Course course = Course.getInstance(List.of(new DiscretePoint(Length.fromMeter(0), kmh(0), Duration.fromTotalSecond(60)),
				new DiscretePoint(Length.fromMeter(2000), kmh(72), Duration.fromTotalSecond(100))),
				LinkPath.create(List.of(LinkEdge.create(track.findLink(1, 2)))),
				new TrainDynamics(start, RelativePosition.Create(track.findLink(1, 2), Length.fromMeter(0)), kmh(0)));
		// With the flag false, the course is at 0 m at its start time.
		assertEquals(start, course.getDynamics(Length.fromMeter(0), false).getTime());
		// With the flag true, the same position is reached only after the 60 s standstill.
		assertEquals(start.add(Duration.fromTotalSecond(60)), course.getDynamics(Length.fromMeter(0), true).getTime());
	}

	private static Velocity kmh(double value) {
		return Velocity.fromKilometerPerHour(value);
	}
}
