/*
 * Tests the timetable simulation entry point in two ways. The first test starts it in a separate
 * JVM and drives it from a Python example script through a gateway, then reads both processes'
 * output files. The second test initializes and runs the example in-process for hours 8 to 9. It
 * checks each train's status, its arrival and departure table, and its speed course against line
 * limits and stops, then checks the infrastructure element count and the occupations of one
 * platform. find and limitAt are helpers for the assertions.
 */
package cymenia.simulation.entries;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.infrastructure.element.dto.*;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.TripElement;

class TimetableSimulationEntryTest {

	@Test
	void pythonExampleSimulatesTheExampleThroughTheGateway(@TempDir Path dir) throws Exception {
		Path gatewayOut = dir.resolve("gateway.txt"), pythonOut = dir.resolve("python.txt");
		// The same java executable and classpath as the test JVM run the entry's main. Stderr is
		// merged into the file so the startup banner and any startup error can both be read there.
		Process gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), TimetableSimulationEntry.class.getName())
				.redirectErrorStream(true).redirectOutput(gatewayOut.toFile()).start();
		try {
			// Python must not connect before the gateway is up. The loop polls every 100 ms and
			// fails with the output so far if the gateway dies or 30 s pass.
			long deadline = System.currentTimeMillis() + 30_000;
			while (!Files.readString(gatewayOut).contains("Gateway Server Started")) {
				assertTrue(gateway.isAlive() && System.currentTimeMillis() < deadline, Files.readString(gatewayOut));
				Thread.sleep(100);
			}
			Process python = new ProcessBuilder("python", "examples/simulate_example.py").redirectErrorStream(true)
					.redirectOutput(pythonOut.toFile()).start();
			try {
				assertTrue(python.waitFor(120, TimeUnit.SECONDS), "python example did not end");
			} finally {
				// Runs even when waitFor times out, so no Python process outlives the test.
				// exitValue below is reached only after waitFor returned true.
				python.destroyForcibly();
			}
			String out = Files.readString(pythonOut);
			assertEquals(0, python.exitValue(), out);
			// Set.copyOf drops order and repeats, so only which train/status pairs were printed
			// matters.
			assertEquals(Set.of("1001 status 3", "1003 status 3", "2001 status 3", "2003 status 3"),
					Set.copyOf(find("Train (\\d+ status \\d+)", out)), out);
			assertEquals(12, find("arrives (\\d\\d:\\d\\d:\\d\\d).* departs \\d\\d:\\d\\d:\\d\\d", out).size(), out);
			assertEquals(List.of("6570.0", "6570.0", "6570.0", "6570.0"), find("course length ([\\d.]+) m", out));
		} finally {
			// Waits up to 10 s so the gateway has ended before JUnit removes the temporary
			// directory holding its output file.
			gateway.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	private static List<String> find(String regex, String text) {
		// Returns capture group 1 of every match, in text order.
		return Pattern.compile(regex).matcher(text).results().map(m -> m.group(1)).toList();
	}

	@Test
	void simulatesTheExample() {
		TimetableSimulationEntry entry = new TimetableSimulationEntry();
		String data = Path.of("data/example").toUri().toString();
		SingleSimulationManager sim = entry.initialize(data, data, data);
		entry.setSimulationTime(sim, 8, 9);
		sim.run();

		assertNotNull(sim.getDelayLogger());
		// Copying fixes an order, so index i names the same train in getArriveDepatures and
		// getCourse.
		List<AbstractTrainSimulator> trains = List.copyOf(entry.getAllTrains(sim));
		assertEquals(4, trains.size());
		for (int i = 0; i < trains.size(); i++) {
			AbstractTrainSimulator train = trains.get(i);
			assertEquals(3, train.getTrain().getStatus());
			List<TripElement> elements = train.getTripSection().getTripElements();
			TreeMap<String, String[]> times = entry.getArriveDepatures(sim, i);
			assertEquals(Set.copyOf(elements.stream().map(TripElement::toString).toList()), times.keySet());
			// The third trip element is treated as the last stop; its arrival, at index 0 of the
			// pair, must equal the terminate time.
			assertEquals(train.getTerminateTime().toString(), times.get(elements.get(2).toString())[0]);

			// from the start position to the last stop, within the limits, at 0 km/h at the stops
			LinkPath trip = LinkPath.create();
			elements.forEach(element -> trip.append(element.getPath()));
			LinkPath path = trip.getPartialPath(train.getTripSection().getStartHeadPosition());
			Set<Double> stops = new HashSet<>(), stopped = new HashSet<>();
			// Only elements with a non-zero dwell count as stops; each is placed at the first
			// distance of its operational point on the path.
			for (TripElement element : elements)
				if (!element.getDwellTimespan().isZero())
					stops.add(path.findFirstDistance(element.getOperationalPoint()).getMeter());
			double meters = 0, limit = train.getTrainDefinition().getMaxVelocity().getKilometerPerHour();
			// point[0] is the distance run since the previous point and point[1] the speed in
			// km/h, so meters sums to the position.
			for (Double[] point : entry.getCourse(sim, i)) {
				meters += point[0];
				if (point[0] > 0)
					assertTrue(point[1] <= Math.min(limit, limitAt(path, meters - point[0] / 2)) + 1e-9);
				// Rounding the running sum to millimetres lets accumulated floating error still
				// hit the stop distance, e.g. 1234.5000000001 becomes 1234.5.
				if (stops.contains(Math.round(meters * 1e3) / 1e3)) {
					assertEquals(0, point[1], 1e-3);
					stopped.add(Math.round(meters * 1e3) / 1e3);
				}
			}
			assertEquals(stops, stopped);
			assertEquals(path.findFirstDistance(elements.get(2).getOperationalPoint()).getMeter(), meters, 1e-6);
		}

		Collection<InfrastructureElement> elements = entry.getAllInfrastructureElements();
		assertEquals(40, elements.size());
		Track platform = (Track) elements.stream().filter(element -> element.getName().equals("B2b")).findFirst().get();
		// 1001 and 1003 stop on track 2 of B: one occupation each, from the grant of the route into B to the release
		assertEquals(2, entry.getOccupancyMap(sim, platform).size());
	}

	private static double limitAt(LinkPath path, double meter) {
		// Walks the edges, subtracting each length. Because of the strict comparison, zero-length
		// edges are skipped. For edges of 300, 0 and 500 m and meter 450, 150 m remain after the
		// first edge and the third edge's limit is returned.
		for (LinkEdge edge : path.getEdges()) {
			if (edge.getLength().getMeter() > 0 && meter < edge.getLength().getMeter())
				return edge.getLink().getGeometry().getMaxVelocity().getKilometerPerHour();
			meter -= edge.getLength().getMeter();
		}
		throw new AssertionError("beyond the path");
	}
}
