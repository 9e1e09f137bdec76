/*
 * Listens to every event and forwards resource requests, resource releases and train terminations
 * to an InfrastructureResourceManager built at construction. It also exposes that manager's
 * allocation lookup, pending retry, logs and deadlock-loop query to other components.
 */
package cymenia.simulation.infrastructure;

import java.util.List;
import java.util.Map;

import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.conflict.Conflict;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.logs.InfrastructureOccupancyAndPendingLogger;
import cymenia.simulation.logs.RequestLogger;
import cymenia.units.Time;

public class InfrastructureSimulator extends EventListener {
    public InfrastructureSimulator(IEventManager eventManager, DispatchingSystem dispatchingSystem) {
        super(eventManager);
        resourceManager = new InfrastructureResourceManager(eventManager, dispatchingSystem);
    }

    @Override
    public boolean isInterestedOnEvent(ScheduledEvent event) {
        return true;
    }

    @Override
    public void onEvent(ScheduledEvent event) {
        // These are separate if blocks, not else-if, so an event matching several types would be
        // handled by each matching branch.
        if (event instanceof RequestResourceEvent) {
            RequestResourceEvent requestEvent = (RequestResourceEvent) event;
            resourceManager.processRequestEvent(requestEvent);
        }
        if (event instanceof ReleaseResourceEvent) {
            ReleaseResourceEvent releaseEvent = (ReleaseResourceEvent) event;
            resourceManager.processReleaseEvent(releaseEvent);
        }
        if (event instanceof TrainTerminateEvent) {
            TrainTerminateEvent trainTerminateEvent = (TrainTerminateEvent) event;
            resourceManager.processTrainTerminateEvent(trainTerminateEvent);
        }

    }

    @Override
    public boolean isListening() {
        return true;
    }


    /**
     * Returns null for an element no train has occupied yet.
     */
    public IInfrastructureElementAllocation getInfrastructureElementAllocation(InfrastructureElement element) {
        return resourceManager.getInfrastructureElementAllocation(element);
    }

    /**
     * Retries the pending requests at the given time without a new event, and returns true if any
     * authority was granted.
     */
    public boolean processPendingRequest(Time time) {
        return resourceManager.processPendingRequests(time);
    }

    public RequestLogger getRequestLogger() {
        return resourceManager.getRequestLogger();
    }

    public Map<Conflict, List<Conflict>> getDeadlockLoops() {
        return resourceManager.getDeadlockLoops();
    }

    public InfrastructureOccupancyAndPendingLogger getOccupancyAndPendingLogger() {
        return resourceManager.getOccupancyAndPendingLogger();
    }

    private InfrastructureResourceManager resourceManager;
}
