package cymenia.simulation.runingdynamics.sections;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.parser.railsys7.rollingstock.RollingStockParser;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.service.ServiceUtility;
import cymenia.units.Length;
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
		assertEquals(v / a + v / b + (2000 - v * v / (2 * a) - v * v / (2 * b)) / v, seconds, 1e-3);
		assertEquals(2000, meters, 1e-9);
		assertEquals(100, top, 1e-9);
		assertEquals(0, last, 1e-3);
	}

	private static Velocity kmh(double value) {
		return Velocity.fromKilometerPerHour(value);
	}
}
