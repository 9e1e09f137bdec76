/*
 * Runs the example through the entry with swarm dispatching. SIRODispatchingSystem.MAX_DISPO is
 * lowered to 5 for the run and restored in finally, because it is static and shared with other
 * tests. The test then checks that every train ends with status 3 and that the first logged
 * SIRO-versus-FCFS decision picks 1003 with a swarm of two where FCFS picks 2001. It also checks
 * that the swarm logger recorded a swarm of two.
 */
package cymenia.swarmintelligence;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.entries.TimetableSimulationEntry;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.swarmintelligence.dispatching.SIRODispatchingSystem;
import cymenia.swarmintelligence.dispatching.SIROvsFCFSDecisionLogger;

class SwarmManagerTest {

	@Test
	void swarmDispatchingDecidesAgainstFcfsAndLogsItsSwarms() {
		String uri = Path.of("data/example").toUri().toString();
		TimetableSimulationEntry entry = new TimetableSimulationEntry();
		SingleSimulationManager sim = entry.initialize(uri, uri, uri);
		entry.setSimulationTime(sim, 8, 9);
		// Created before run so that the manager is in place during the simulation.
		SwarmManager swarms = SwarmManager.getInstance(sim);
		int maxDispo = SIRODispatchingSystem.MAX_DISPO;
		SIRODispatchingSystem.MAX_DISPO = 5;
		try {
			sim.run();
		} finally {
			SIRODispatchingSystem.MAX_DISPO = maxDispo;
		}
		for (AbstractTrainSimulator train : entry.getAllTrains(sim))
			assertEquals(3, train.getTrain().getStatus(), train.toString());

		// at A, 1003 follows 1001 (a swarm of two) and goes before 2001, which waits longer
		SIROvsFCFSDecisionLogger decision = ((SIRODispatchingSystem) sim.getDispatchingSystem())
				.getSIROvsFCFSTimeline().values().iterator().next();
		assertEquals("1003", decision.getWinnersInSIRO().get(0).getSource().getTrain().getNumber());
		assertEquals(2, decision.getSwarmForSIROWinner().get(0).getTrains().size());
		assertEquals("2001", decision.getWinnersInFCFS().get(0).getSource().getTrain().getNumber());
		assertTrue(swarms.getLogger().getNumberMap().containsKey(2), swarms.getLogger().getNumberMap().toString());
	}
}
