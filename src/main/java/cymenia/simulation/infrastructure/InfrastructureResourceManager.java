/*
 * Arbitrates track and junction resources among simulated trains. Each train's open request waits
 * in pendingRequestMap. Every new request or release re-runs processPendingRequests over all
 * waiting requests in four stages: an occupancy check against allocationMap, parallel Banker
 * deadlock tests, dispatching decisions, and the grant of a movement authority. A grant occupies
 * edges in allocationMap and raises a MovementAuthorityGrantedEvent to the train. A release frees
 * edges before the pending requests are retried. getDeadlockLoops reads the last recorded conflict
 * of each pending request to find circular waits.
 */
package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.ActionToGiveup;
import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.DeadlockConflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.dispatching.conflict.PendingStatus;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.deadlock.Banker;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.logs.InfrastructureOccupancyAndPendingLogger;
import cymenia.simulation.logs.RequestLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * All state lives in the maps and sets below. The only multithreading is in the deadlock tests,
 * and the calling thread blocks until every test has returned.
 */
public class InfrastructureResourceManager {

    /**
     * Package-private, so it is built by InfrastructureSimulator. The linked maps and sets keep
     * insertion order, so pending requests are visited in arrival order.
     */
    InfrastructureResourceManager(IEventManager eventManager, DispatchingSystem dispatchingSystem) {
        this.eventManager = eventManager;
        this.allocationMap = new LinkedHashMap<>();
        this.pendingRequestMap = new LinkedHashMap<>();
        this.activeTrainSet = new LinkedHashSet<>();
        this.requestLogger = new RequestLogger();
        this.dispatchingSystem = dispatchingSystem;
    }

    /**
     * Keyed by train, so a new request replaces any earlier pending one from the same train. Every
     * pending request is then retried at the event time, not only this one.
     */
    public void processRequestEvent(RequestResourceEvent requestEvent) {
        // Prints the event only for the train whose number equals traceNumber.
        if (requestEvent.getSource().getTrain().getNumber().equals(traceNumber))
            System.out.println(requestEvent);
        pendingRequestMap.put(requestEvent.getSource(), requestEvent);
        requestEvent.getSource().getTrain().pend();
        processPendingRequests(requestEvent.getScheduleTime());


    }


    /**
     * The allocation is freed first so that the retry at the end sees the edges as free. The
     * train's route, the predictor and the occupancy log are updated in between.
     */
    public void processReleaseEvent(ReleaseResourceEvent releaseEvent) {
        if (releaseEvent.getSource().getTrain().getNumber().equals(traceNumber))
            System.out.println(releaseEvent);

        release(releaseEvent.getSource(), releaseEvent.getResource());

        // release 之后更新和资源，然后更新occupancyAndPendingLogged
        releaseEvent.getSource().releasePartialRoute(releaseEvent);

        dispatchingSystem.getTrainRunPredictor().updateBlockingTimeStairwayForReleasedResource(releaseEvent.getSource(), releaseEvent.getResource());


        // The logged occupancy runs from the time the resource was granted to the scheduled
        // release time.
        occupancyAndPendingLogger.logOccupancy(releaseEvent.getSource(),
                releaseEvent.getResource(), releaseEvent.getSource().getGrantTime(releaseEvent.getResource()),
                releaseEvent.getScheduleTime());

        processPendingRequests(releaseEvent.getScheduleTime());


    }

    /**
     * Returns true if at least one movement authority was issued in this pass.
     */
    public boolean processPendingRequests(Time time) {

        /**
         *
         ，按照时间戳排序，依次执行以下步骤：
         a.执行 feasibility test
         b.如果成功，进行 deadlock test
         c.如果成功，对于所有申请资源不冲突的 train，发放移动授权
         **/
        List<RequestResourceEvent> feasibleRequests = getFeasibleRequestesAccordingToOccupancy(time);
        // An empty candidate list also skips the throttled refresh of pending blocking times
        // below.
        if (feasibleRequests.size() == 0)
            return false;
        Set<AbstractTrainSimulator> allInvolvedTrains = getAllInvolvedTrains(feasibleRequests);
        List<DeadlockTestResult> passedResults = getPassedResultsWithDeadlockTest(feasibleRequests, allInvolvedTrains, time);

        boolean isIssued = issueMovementAuthorities(passedResults, allInvolvedTrains, time);

        // Runs after the grants, so only requests still pending are refreshed.
        updateBlockingTimeForPendingRequests(time);

        return isIssued;
    }

    /**
     * Trains already granted while in status 0 (activeTrainSet), plus feasible requesters whose
     * status is 0. A requester with any other status joins only if it is already active. The
     * HashSet collapses duplicates.
     */
    private Set<AbstractTrainSimulator> getAllInvolvedTrains(List<RequestResourceEvent> feasibleRequests) {
        Set<AbstractTrainSimulator> allInvolvedTrains = new HashSet<>();
        allInvolvedTrains.addAll(activeTrainSet);
        for (RequestResourceEvent request : feasibleRequests) {
            if (request.getSource().getTrain().getStatus() == 0)
                allInvolvedTrains.add(request.getSource());
        }
        return allInvolvedTrains;
    }

    /**
     * A request with no conflict becomes a candidate only if it was never deadlock-tested or the
     * interval since its last test has elapsed. For example, with the last test at 600 s and a 60
     * s interval, it is skipped at 659 s and included at 660 s. Conflicted requests record the
     * conflict and the OCCUPANCY status. Free requests still inside the interval are left
     * untouched.
     */
    private List<RequestResourceEvent> getFeasibleRequestesAccordingToOccupancy(Time time) {
        List<RequestResourceEvent> feasibleRequests = new ArrayList<>();

        for (RequestResourceEvent requestEvent : pendingRequestMap.values()) {
            OccupancyConflict occupancyConflictState = getOccupancyConflict(requestEvent.getRequestedResources(),
                    requestEvent.getSource());
            // if feasible, add the event to feasibleRequests
            if (occupancyConflictState == null) {


                if (requestEvent.getLastDeadlockTestTime() == null)
                    feasibleRequests.add(requestEvent);
                else if (time.compareTo(requestEvent.getLastDeadlockTestTime().add(deadlockTestInterval)) >= 0)
                    feasibleRequests.add(requestEvent);
            }

            // else set the information into the RequestResourceEvent
            else {
                requestEvent.setProcessingResult(RequestResult.create(time, occupancyConflictState));
                requestEvent.getSource().setPendingStatus(PendingStatus.OCCUPANCY);
                // accumulate the pending time
                RequestResult lastResult = requestEvent.getLastResult();
                // Adds the seconds between time and the time of the request's last result to the
                // dispatching system's pending total. The same accumulation follows every other
                // outcome below.
                if (lastResult != null) {
                    Duration pending = time.getDifference(lastResult.getTime());
                    dispatchingSystem.addPendingInSeconds(pending.getTotalSecond());
                }

            }
        }
        return feasibleRequests;
    }

    /**
     * Runs a deadlock test for each feasible request in parallel. Requests that would lead to a deadlock
     * are marked as pending on deadlock.
     *
     * @return the results without deadlock
     */
    private List<DeadlockTestResult> getPassedResultsWithDeadlockTest(List<RequestResourceEvent> feasibleRequests,
                                                                      Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
        List<DeadlockTestResult> passedResults = new ArrayList<>();
        // One thread per candidate. The list is never empty here because processPendingRequests
        // returns before this call when it is. The futures are read back in submission order.
        ExecutorService pool = Executors.newFixedThreadPool(feasibleRequests.size());
        List<Future<DeadlockTestResult>> futures = new ArrayList<>();
        for (int i = 0; i < feasibleRequests.size(); i++) {
            RequestResourceEvent requestEvent = feasibleRequests.get(i);
            // Each test sees only the trains linked to the requester through shared junctions, not
            // every involved train.
            Banker deadlockTester = Banker.getInstance(requestEvent, allocationMap,
                    getOtherInvolvedTrains(allInvolvedTrains, requestEvent.getSource()), time);
            Future<DeadlockTestResult> future = pool.submit(deadlockTester);
            futures.add(future);
        }

        pool.shutdown();
        for (Future<DeadlockTestResult> future : futures) {
            try {
                DeadlockTestResult result = future.get();
                // A null result is dropped: the request is neither passed on nor marked.
                if (result != null) {
                    if (!result.isDeadlock())
                        passedResults.add(result);
                    else {
                        result.getRequestEvent().setProcessingResult(RequestResult.create(time, DeadlockConflict.getInstance(result)));
                        result.getRequestEvent().getSource().setPendingStatus(PendingStatus.DEADLOCK);
                        RequestResult lastResult = result.getRequestEvent().getLastResult();
                        if (lastResult != null) {
                            Duration pending = time.getDifference(lastResult.getTime());
                            dispatchingSystem.addPendingInSeconds(pending.getTotalSecond());
                        }
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                // A failed test is only printed, and its request stays pending with no new result
                // in this pass.
                e.printStackTrace();
            }
        }
        return passedResults;
    }

    /**
     * Walks the results in the dispatching system's order. A request is skipped when its retest
     * finds a deadlock, when dispatching gives up, or when its paths cannot be joined. Otherwise
     * it is granted, which removes it from pending and raises the authority to the train.
     */
    private boolean issueMovementAuthorities(List<DeadlockTestResult> passedResults,
                                             Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
        boolean hasIssued = false;
        List<DeadlockTestResult> filteredAndsortedResults = dispatchingSystem.filterAndSortPassedResults(passedResults, time);
        for (DeadlockTestResult preTestResult : filteredAndsortedResults) {
            RequestResourceEvent requestEvent = preTestResult.getRequestEvent();
            DeadlockTestResult result = preTestResult;
            // Each grant changes allocationMap, so after the first grant the parallel results are
            // stale. Later requests are therefore retested synchronously against the current
            // allocations.
            if (hasIssued) {
                Banker deadlockTester = Banker.getInstance(requestEvent, allocationMap,
                        getOtherInvolvedTrains(allInvolvedTrains, requestEvent.getSource()), time);
                result = deadlockTester.testDeadlock();
                if (result.isDeadlock()) {
                    requestEvent.setProcessingResult(RequestResult.create(time, DeadlockConflict.getInstance(result)));
                    requestEvent.getSource().setPendingStatus(PendingStatus.DEADLOCK);
                    RequestResult lastResult = requestEvent.getLastResult();
                    if (lastResult != null) {
                        Duration pending = time.getDifference(lastResult.getTime());
                        dispatchingSystem.addPendingInSeconds(pending.getTotalSecond());
                    }
                    continue;
                }
            }

            Action dispatchingAction = null;
            // Dispatching is consulted only when more than one train is involved. A lone train
            // goes straight to the grant.
            if (allInvolvedTrains.size() > 1) {
                dispatchingAction = dispatchingSystem.dispatch(requestEvent, allInvolvedTrains, time);
                if (dispatchingAction != null && dispatchingAction.getActionType() == Action.GIVEUP) {
                    requestEvent.setProcessingResult(RequestResult.create(time,
                            ((ActionToGiveup) dispatchingAction).getConflict()));
                    requestEvent.getSource().setPendingStatus(PendingStatus.DISPATCHING);
                    RequestResult lastResult = requestEvent.getLastResult();
                    if (lastResult != null) {
                        Duration pending = time.getDifference(lastResult.getTime());
                        dispatchingSystem.addPendingInSeconds(pending.getTotalSecond());
                    }
                    continue;
                }
            }
            // grant the movement authority; the request stays pending if its paths do not join
            MovementAuthority ma = grantMovementAuthority(requestEvent.getScheduleTime(), time,
                    getResourcesForMA(requestEvent, result), requestEvent.getSource());
            // A null authority means nothing was occupied, so the request stays pending without a
            // new result.
            if (ma == null)
                continue;
            // Removal happens before the grant is logged, so later lookups of pending requests no
            // longer see this train.
            pendingRequestMap.remove(requestEvent.getSource());

            // A status-0 train becomes active once granted, so it joins the involved set of later
            // passes.
            if (requestEvent.getSource().getTrain().getStatus() == 0)
                activeTrainSet.add(requestEvent.getSource());

            // 更新相关火车 + 本火车的predictedBlockingTimeStairway
            boolean isUpdateRequired = dispatchingSystem.isUpdateRequired(requestEvent.getSource(),
                    requestEvent.getRequestedResources(), time);
            // Blocking-time prediction is refreshed only when the dispatching system reports it is
            // needed.
            if (isUpdateRequired)
                dispatchingSystem.getTrainRunPredictor().updateBlockingTimeStairway(requestEvent.getSource(), allInvolvedTrains, time);

            // 去掉火车的pending状态，将status置为none
            requestEvent.setProcessingResult(RequestResult.create(time, null));
            requestEvent.getSource().setPendingStatus(PendingStatus.NONE);
            RequestResult lastResult = requestEvent.getLastResult();
            if (lastResult != null) {
                Duration pending = time.getDifference(lastResult.getTime());
                dispatchingSystem.addPendingInSeconds(pending.getTotalSecond());
            }

            List<PendingNode> pendingNodes = requestEvent.getPendingNodes();
            requestLogger.logGrantedRequest(time, requestEvent);
            occupancyAndPendingLogger.logPendingNodesForGrantedRequest(requestEvent.getSource(),
                    pendingNodes, requestEvent.getScheduleTime(), time);
            dispatchingSystem.logPendingNodesForGrantedRequest(requestEvent.getSource(), pendingNodes);

            // The event is raised only after allocations, status and logs are updated. Setting
            // hasIssued forces retests for the requests that follow.
            MovementAuthorityGrantedEvent maEvent = MovementAuthorityGrantedEvent.creat(ma, requestEvent.getSource());
            eventManager.raiseEventToTrain(maEvent);
            hasIssued = true;


        }
        return hasIssued;
    }

    /**
     * Throttled: it runs on the first call, then only when more than 60 s have passed since the
     * last run. For example, after a run at 0 s, a call at 60 s is skipped and one at 61 s runs.
     * The previous update time, which is null on the first run, is passed to the predictor.
     */
    private void updateBlockingTimeForPendingRequests(Time time) {
        if (lastUpdateForPending == null || time.getDifference(lastUpdateForPending).getTotalSecond() > 60) {

            // refresh the predicted blocking times of the trains still waiting for their requests
            for (RequestResourceEvent event : pendingRequestMap.values())
                dispatchingSystem.getTrainRunPredictor().updateBlockingTimeStairwayWithPending(event, lastUpdateForPending, time);


            // Stores a new Time built from the current one as the reference for the next throttle
            // check.
            lastUpdateForPending = Time.getInstance(time);
        }
    }

    // If the deadlock test stopped at a resource outside the request, the authority covers the
    // maximum required resources up to and including that resource.
    private List<IInfrastructureResource> getResourcesForMA(RequestResourceEvent requestEvent, DeadlockTestResult result) {
        // Example: maximum required resources [A, B, C, D], request [A, B], last feasible resource
        // C, so the authority covers [A, B, C]. If the last feasible resource is null or already
        // in the request, the request list is used as is. If it is absent from the maximum list,
        // the whole list is used.
        List<IInfrastructureResource> resourcesForMA = requestEvent.getRequestedResources();
        if (result.getLastFeasibleResource() != null
                && !requestEvent.getRequestedResources().contains(result.getLastFeasibleResource())) {
            resourcesForMA = new ArrayList<>();
            for (IInfrastructureResource resource : requestEvent.getSource().getMaximumRequiredResources()) {
                resourcesForMA.add(resource);
                // include the last allowed edge
                if (resource.equals(result.getLastFeasibleResource()))
                    break;
            }
        }
        return resourcesForMA;
    }

    /**
     * Returns the first conflict found, scanning resources and then edges in order. Zero-length
     * edges, elements never allocated, and the requester's own occupancy are skipped. A conflict
     * needs the requested resource to overlap any resource the occupier holds, not only the one on
     * this edge. null means the request is free.
     */
    private OccupancyConflict getOccupancyConflict(List<IInfrastructureResource> resources,
                                                   AbstractTrainSimulator requester) {
        for (IInfrastructureResource requestedResource : resources) {
            for (LinkEdge edge : requestedResource.getPath().getEdges()) {
                if (edge.getLength().getMeter() == 0)
                    continue;
                IInfrastructureElementAllocation allocation = allocationMap
                        .get(edge.getLink().getInfrastructureElement());
                if (allocation == null)
                    continue;
                for (AbstractTrainSimulator occupier : allocation.getOccupiers(edge)) {
                    if (occupier.equals(requester))
                        continue;
                    for (IInfrastructureResource occupiedResource : occupier.getOccupiedResources()) {
                        OverlapType overlapType = requestedResource.getOverlapType(occupiedResource);
                        if (!overlapType.equals(OverlapType.NONE)) {
                            TrainAttribute trainAttribute = TrainAttribute.getInstance(requester, requestedResource);
                            TrainAttribute otherTrainAttribute = TrainAttribute.getInstanceOccupied(occupier,
                                    occupiedResource);
                            return OccupancyConflict.createOccupancyConflictState(overlapType, otherTrainAttribute,
                                    trainAttribute);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a transitive closure over shared junctions. For example, if A shares J1 with B and B
     * shares J2 with C, requester A gathers B and C even though it shares no junction with C. The
     * loop stops when no train was added in a pass or the set matches allInvolvedTrains in size.
     * The requester is always included.
     */
    private Set<AbstractTrainSimulator> getOtherInvolvedTrains(Set<AbstractTrainSimulator> allInvolvedTrains,
                                                               AbstractTrainSimulator requester) {
        Set<AbstractTrainSimulator> involvedTrains = new HashSet<>();
        Set<InfrastructureElement> involvedJunctions = new HashSet<>();
        involvedTrains.add(requester);
        involvedJunctions.addAll(requester.getInvolvedJunctions());
        boolean hasNewTrainFound = true;
        while (involvedTrains.size() != allInvolvedTrains.size() && hasNewTrainFound) {
            hasNewTrainFound = false;
            for (AbstractTrainSimulator train : allInvolvedTrains) {
                if (involvedTrains.contains(train))
                    continue;
                boolean hasCommonJunctionFound = false;
                for (InfrastructureElement junction : train.getInvolvedJunctions()) {
                    if (involvedJunctions.contains(junction)) {
                        involvedTrains.add(train);
                        hasCommonJunctionFound = true;
                        hasNewTrainFound = true;
                        break;
                    }
                }
                if (hasCommonJunctionFound)
                    involvedJunctions.addAll(train.getInvolvedJunctions());
            }
        }

        return involvedTrains;
    }

    /**
     * Drops the train from the involved trains and from retries.
     */
    public void processTrainTerminateEvent(TrainTerminateEvent event) {
        activeTrainSet.remove(event.getTerminatedTrain());
        pendingRequestMap.remove(event.getTerminatedTrain());
    }

    /**
     * Returns null for an element that was never occupied, since allocations are created on first
     * occupy.
     */
    public IInfrastructureElementAllocation getInfrastructureElementAllocation(InfrastructureElement element) {
        return allocationMap.get(element);
    }

    public InfrastructureOccupancyAndPendingLogger getOccupancyAndPendingLogger() {
        return occupancyAndPendingLogger;
    }

    RequestLogger getRequestLogger() {
        return requestLogger;
    }

    /**
     * All paths are joined before any allocation changes, so a failed append returns null and
     * leaves allocationMap untouched. An existing authority is extended; otherwise a new one is
     * created. The last resource is handed to the requester. An empty list makes resources.get(-1)
     * throw.
     */
    private MovementAuthority grantMovementAuthority(Time requestTime, Time grantTime,
                                                     List<IInfrastructureResource> resources, AbstractTrainSimulator requester) {
        LinkPath maPath = LinkPath.create();
        for (IInfrastructureResource resource : resources) {
            if (!maPath.append(resource.getPath()))
                return null;
        }
        // update allocation
        for (IInfrastructureResource allocatedResource : resources) {
            occupy(requester, allocatedResource);
        }

        MovementAuthority ma = requester.getMovementAuthority();
        if (ma != null)
            ma.extend(maPath, grantTime);
        else
            ma = MovementAuthority.create(requestTime, grantTime, maPath);
        requester.grantRequestedMA(ma, resources.get(resources.size() - 1));
        return ma;
    }

    /**
     * Frees the resource edge by edge. Elements without an allocation are skipped, and allocation
     * objects stay in the map after release.
     */
    private void release(AbstractTrainSimulator occupier, IInfrastructureResource resource) {
        for (LinkEdge edge : resource.getPath().getEdges()) {
            IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
            if (allocation != null)
                allocation.release(occupier, edge);
        }
    }

    /**
     * Creates allocations on first use: a TrackAllocation for a Track, and a JunctionAllocation
     * for any other element.
     */
    private void occupy(AbstractTrainSimulator occupier, IInfrastructureResource resource) {
        for (LinkEdge edge : resource.getPath().getEdges()) {
            IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
            if (allocation == null) {
                InfrastructureElement element = edge.getLink().getInfrastructureElement();
                if (element instanceof Track)
                    allocation = TrackAllocation.create((Track) element);
                else
                    allocation = JunctionAllocation.create(element);
                allocationMap.put(element, allocation);
            }
            allocation.occupy(occupier, edge);
        }
    }

    /**
     * In each conflict, the first train holds and the next train waits. From each conflict the
     * chain follows whoever waits on the current holder, until a holder is already among the
     * waiters. Example: c1 (B holds, A waits), c2 (C holds, B waits), c3 (B holds, C waits). From
     * c1 the chain is [c1, c2, c3], and it is trimmed to [c2, c3], where B waits. A chain that
     * breaks off adds no loop.
     */
    public Map<Conflict, List<Conflict>> getDeadlockLoops() {
        Map<Conflict, List<Conflict>> loops = new HashMap<>();
        List<Conflict> conflicts = new ArrayList<>();
        for (RequestResourceEvent request : pendingRequestMap.values()) {
            RequestResult lastResult = request.getLastResult();
            if (lastResult != null && lastResult.getConflict() != null)
                conflicts.add(lastResult.getConflict());
        }

        for (Conflict checkedConflict : conflicts) {
            List<Conflict> loop = new ArrayList<>();
            HashSet<AbstractTrainSimulator> pendingRequesters = new HashSet<>();
            loop.add(checkedConflict);
            pendingRequesters.add(checkedConflict.getNextTrain());
            AbstractTrainSimulator occupier = checkedConflict.getFirstTrain();
            Conflict furtherConflict = findFurtherConflict(conflicts, occupier);
            while (furtherConflict != null) {
                loop.add(furtherConflict);
                pendingRequesters.add(furtherConflict.getNextTrain());
                if (pendingRequesters.contains(furtherConflict.getFirstTrain()))
                    break;
                furtherConflict = findFurtherConflict(conflicts, furtherConflict.getFirstTrain());
            }
            if (furtherConflict != null) {
                int loopIndex = 0;
                for (Conflict conflict : loop) {
                    if (conflict.getNextTrain().equals(furtherConflict.getFirstTrain()))
                        break;
                    loopIndex++;
                }
                loop = loop.subList(loopIndex, loop.size());
                loops.put(getConflictWithLastGrantedOccupier(loop), loop);
            }
        }
        return loops;
    }

    /**
     * Returns the first conflict in list order whose waiting train is the given holder, or null.
     */
    private Conflict findFurtherConflict(List<Conflict> conflicts, AbstractTrainSimulator occupier) {
        for (Conflict conflict : conflicts) {
            if (conflict.getNextTrain().equals(occupier))
                return conflict;
        }
        return null;
    }

    /**
     * Picks the conflict whose holder got its authority last. A strict comparison keeps the
     * earlier conflict on ties. Every holder in the loop is expected to have a movement authority.
     */
    private Conflict getConflictWithLastGrantedOccupier(List<Conflict> loop) {
        Time time = null;
        Conflict result = null;
        for (Conflict conflict : loop) {
            if (time == null
                    || conflict.getFirstTrain().getMovementAuthority().getLastGrantTime().compareTo(time) > 0) {
                time = conflict.getFirstTrain().getMovementAuthority().getLastGrantTime();
                result = conflict;
            }
        }
        return result;
    }


    /**
     * Train number whose request and release events are printed.
     */
    private String traceNumber = "-1";
    private DispatchingSystem dispatchingSystem;
    private IEventManager eventManager;
    private RequestLogger requestLogger;


    private InfrastructureOccupancyAndPendingLogger occupancyAndPendingLogger = new InfrastructureOccupancyAndPendingLogger();

    /**
     * Minimum of 60 s between two deadlock tests of the same request.
     */
    private Duration deadlockTestInterval = Duration.fromTotalSecond(1 * 60);

    /**
     * Filled lazily by occupy. Entries are never removed.
     */
    private Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap;
    /**
     * At most one pending request per train, and the latest request wins.
     */
    private Map<AbstractTrainSimulator, RequestResourceEvent> pendingRequestMap;

    /**
     * Null until the first refresh of pending blocking times.
     */
    private Time lastUpdateForPending = null;

    /**
     * Status-0 trains added when granted, and removed when terminated.
     */
    private Set<AbstractTrainSimulator> activeTrainSet = new HashSet<>();
}
