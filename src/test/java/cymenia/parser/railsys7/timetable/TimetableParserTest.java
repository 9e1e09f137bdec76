package cymenia.parser.railsys7.timetable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import cymenia.ExampleData;
import cymenia.infrastructure.object.dto.*;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.timetable.dto.*;

class TimetableParserTest {

	@Test
	void importsTheFourTripsOfTheExample() {
		var timetable = ExampleData.parse().timetable();

		Map<String, String> stops = new HashMap<>();
		for (Trip trip : timetable.getTimetableService().findAllTrips()) {
			TripSection section = trip.getTripSections().get(0);
			StringJoiner names = new StringJoiner(" ", section.getTrainDefinition().getCode() + ":", "");
			LinkPath course = LinkPath.create();
			List<Double> atStop = new ArrayList<>();
			TripElement last = null;
			for (TripElement element : section.getTripElements()) {
				InfrastructureObject point = element.getOperationalPoint();
				names.add(point.getElement().getStation() + "." + ((IOperationalPoint) point).getTrackId());
				assertTrue(course.append(element.getPath()));
				atStop.add(element.getPath().findFirstDistance(point).getMeter());
				assertTrue(last == null || last.getDepartureTime().compareTo(element.getArriverTime()) < 0);
				last = element;
			}
			assertEquals(List.of(250.0, 3080.0, 2980.0), atStop);
			assertEquals(480 + 3360 + 3030, course.getLength().getMeter(), 1e-9);
			stops.put(trip.getNumber(), names.toString());
		}
		assertEquals(Map.of("1001", "101:A.1 B.2 C.1", "1003", "101:A.1 B.2 C.1", "2001", "201:A.2 B.1 C.2",
				"2003", "201:A.2 B.1 C.2"), stops);
	}
}
