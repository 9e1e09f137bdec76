package cymenia.simulation.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import cymenia.ExampleData;
import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.NoneDispatchingSystem;
import cymenia.dispatching.conflict.PendingStatus;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.TripPathManager;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.train.TrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Time;

class InfrastructureResourceManagerTest {

	@Test
	void aGrantedRouteBlocksAConflictingRequestUntilItIsReleased() {
		ExampleData example = ExampleData.parse();
		SingleSimulationManager events = example.simulation();
		Map<String, TrainSimulator> trains = new HashMap<>(); // their movement authorities go to their own queues
		for (Trip trip : example.timetable().getTimetableService().findAllTrips())
			trains.put(trip.getNumber(), train(example, events, trip));
		DispatchingSystem dispatching = NoneDispatchingSystem.getInstance();
		dispatching.initialize();
		InfrastructureResourceManager manager = new InfrastructureResourceManager(events, dispatching);

		// both ask for their platform at A and the route out of A through turnout WA
		TrainSimulator rb = trains.get("1001"), ic = trains.get("2001");
		Time time = Time.getInstance(8, 1, 0);
		manager.processRequestEvent(RequestResourceEvent.createRouteRequest(time, rb.getRoutes().subList(0, 2), rb));
		manager.processRequestEvent(RequestResourceEvent.createRouteRequest(time, ic.getRoutes().subList(0, 2), ic));
		assertInstanceOf(MovementAuthorityGrantedEvent.class, rb.pollEventsByTime(time).get(0));
		assertEquals(PendingStatus.OCCUPANCY, ic.getPendingStatus());

		// granted when the last overlapping partial route is released, not before
		List<IInfrastructureResource> held = new ArrayList<>(rb.getOccupiedResources());
		assertEquals(2, held.size()); // the platform track's, and the one out of A over WA to L1
		for (IInfrastructureResource resource : held) {
			assertNull(ic.getNextEventTime());
			time = time.add(Duration.fromTotalSecond(10));
			manager.processReleaseEvent(ReleaseResourceEvent.create(time, resource, rb));
		}
		assertInstanceOf(MovementAuthorityGrantedEvent.class, ic.pollEventsByTime(time).get(0));
		assertEquals(PendingStatus.NONE, ic.getPendingStatus());
	}

	@Test
	void grantTimesPredictedAtTheStartAreThoseOfTheRunAlone() {
		ExampleData example = ExampleData.parse();
		Trip trip = example.timetable().getTimetableService().findAllTrips().stream()
				.filter(t -> t.getNumber().equals("1001")).findFirst().get();
		SingleSimulationManager alone = example.simulation();
		alone.run_individual(trip);
		List<PartialRouteResource> run = ((TrainSimulator) alone.getTrainSimulators().get(0)).getBlockingTimeStairWay();

		SingleSimulationManager events = example.simulation();
		TrainSimulator train = train(example, events, trip);
		DispatchingSystem dispatching = NoneDispatchingSystem.getInstance();
		dispatching.initialize();
		InfrastructureResourceManager manager = new InfrastructureResourceManager(events, dispatching);
		// granting the first route predicts the run; 1001 stops 120 s at the end of the route before the one out of B
		manager.processRequestEvent(RequestResourceEvent.createRouteRequest(trip.getStartTime(), train.getRoutes().subList(0, 1), train));
		List<PartialRouteResource> predicted = dispatching.getTrainRunPredictor().getBlockingTimeStairway(train);
		assertEquals(run.size(), predicted.size());
		for (int i = 0; i < run.size(); i++)
			assertEquals(0, predicted.get(i).getGrantTime().getDifference(run.get(i).getGrantTime()).getTotalSecond(), 0.01,
					predicted.get(i).toString());
	}

	@Test
	void aRequestWhoseRoutesDoNotJoinIsNotGranted() {
		ExampleData example = ExampleData.parse();
		SingleSimulationManager events = example.simulation();
		TrainSimulator train = train(example, events,
				example.timetable().getTimetableService().findAllTrips().iterator().next());
		DispatchingSystem dispatching = NoneDispatchingSystem.getInstance();
		dispatching.initialize();
		InfrastructureResourceManager manager = new InfrastructureResourceManager(events, dispatching);

		// the first route and the third, which does not begin where the first ends
		Time time = Time.getInstance(8, 1, 0);
		manager.processRequestEvent(RequestResourceEvent.createRouteRequest(time,
				List.of(train.getRoutes().get(0), train.getRoutes().get(2)), train));
		assertNull(train.getNextEventTime()); // no movement authority event
	}

	/** The simulator of trip's first section, whose movement authorities go to its own queue. */
	private static TrainSimulator train(ExampleData example, SingleSimulationManager events, Trip trip) {
		TripSection s = trip.getTripSections().get(0);
		return TrainSimulator.getInstance(events, s, example.rollingStock().getRollingStockService()
				.buildSimpleTrain(s.getTrainDefinition(), trip.getNumber()), new TripPathManager(s, example.infra()).getRoutes());
	}
}
