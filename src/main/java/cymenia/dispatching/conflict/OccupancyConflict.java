/*
 * Occupancy conflict between a train that holds an infrastructure resource and a train that
 * requests it. Each side is a TrainAttribute that pairs a train with its resource: the first
 * attribute is the occupier and the next is the requester. The overlap type decides whether
 * dispatching is needed, while overlap time, role lookup and reversal all work from the two
 * attributes. Equality covers both attributes and the overlap type, so their order matters.
 */
package cymenia.dispatching.conflict;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;

public class OccupancyConflict extends Conflict {

    private OverlapType overlapType;
    private TrainAttribute attributeFirst;
    private TrainAttribute attributeNext;

    public static OccupancyConflict createOccupancyConflictState(OverlapType overlapType, TrainAttribute attributeFirst,
                                                                 TrainAttribute attributeNext) {
        return new OccupancyConflict(overlapType, attributeFirst, attributeNext);
    }

    /**
     * Builds the occupier side with getInstanceOccupied and the requester side with getInstance
     * against the same resource, so the two attributes differ only in their train.
     */
    public static OccupancyConflict getInstance(IInfrastructureResource resource, AbstractTrainSimulator occupier,
                                                AbstractTrainSimulator requester, OverlapType overlapType) {
        return createOccupancyConflictState(overlapType, TrainAttribute.getInstanceOccupied(occupier, resource),
                TrainAttribute.getInstance(requester, resource));
    }

    public AbstractTrainSimulator getOccupier() {
        return getFirstTrain();
    }

    public AbstractTrainSimulator getRequester() {
        return getNextTrain();
    }

    /**
     * Swaps the roles and keeps the overlap type. Because equals depends on order, the result
     * equals this conflict only when both attributes are equal.
     */
    public OccupancyConflict getReverse() {
        return new OccupancyConflict(overlapType, attributeNext, attributeFirst);
    }

    protected OccupancyConflict(OverlapType overlapType, TrainAttribute attributeFirst, TrainAttribute attributeNext) {
        this.overlapType = overlapType;
        this.attributeFirst = attributeFirst;
        this.attributeNext = attributeNext;
        conflictType = ConflictType.OCCUPANCY;

    }

    @Override
    public List<IInfrastructureResource> getRequestResouces() {
        // A partial route expands into every partial route of the route it belongs to, each
        // wrapped in a new PartialRouteResource. Any other resource gives a one-element list.
        IInfrastructureResource resource = getAttributeNext().getResource();
        List<IInfrastructureResource> resources = new ArrayList<>();
        if (resource instanceof PartialRouteResource) {

            for (PartialRoute partialRoute : ((PartialRouteResource) resource).getPartialRoute().getRoute()
                    .getPartialRoutes()) {
                resources.add(PartialRouteResource.create(partialRoute));
            }
            return resources;
        }
        resources.add(resource);
        return resources;

    }

    @Override
    public AbstractTrainSimulator getFirstTrain() {
        return getAttributeFirst().getTrainSimulator();
    }

    @Override
    public AbstractTrainSimulator getNextTrain() {
        return getAttributeNext().getTrainSimulator();
    }

    @Override
    public boolean isRequireDispatching() {
        // FOLLOWING and EXITING overlaps need no dispatch decision, and every other overlap type
        // returns true.
        if (getOverlapType().equals(OverlapType.FOLLOWING) || getOverlapType().equals(OverlapType.EXITING)) {
            return false;
        }
        return true;

    }

    public final OverlapType getOverlapType() {
        return overlapType;
    }

    /**
     * With isFCFS, the result is the first train's release time differenced with the next train's
     * grant time. Otherwise the roles swap, pairing the next train's release with the first
     * train's grant.
     */
    public final Duration getOverlapingTime(boolean isFCFS) {
        if (isFCFS) {
            return attributeFirst.getResourceReleaseTime().getDifference(attributeNext.getResourceGrantTime());
        }
        return attributeNext.getResourceReleaseTime().getDifference(attributeFirst.getResourceGrantTime());
    }

    public final TrainAttribute getAttributeFirst() {
        return attributeFirst;
    }

    public final TrainAttribute getAttributeNext() {
        return attributeNext;
    }

    public final TrainAttribute getAttribute(AbstractTrainSimulator train) {
        // Matches by train equality and checks the first side before the next, so if both sides
        // hold the same train the first attribute wins. Returns null when the train is on neither
        // side.
        if (attributeFirst.getTrainSimulator().equals(train)) {
            return attributeFirst;
        }
        if (attributeNext.getTrainSimulator().equals(train)) {
            return attributeNext;
        }
        return null;
    }

    public final TrainAttribute getOtherAttribute(AbstractTrainSimulator train) {
        // Returns the side opposite whichever attribute holds the train, checking the first side
        // first. Returns null when the train is not involved.
        if (attributeFirst.getTrainSimulator().equals(train)) {
            return attributeNext;
        } else if (attributeNext.getTrainSimulator().equals(train)) {
            return attributeFirst;
        }
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((attributeFirst == null) ? 0 : attributeFirst.hashCode());
        result = prime * result + ((attributeNext == null) ? 0 : attributeNext.hashCode());
        result = prime * result + ((overlapType == null) ? 0 : overlapType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final OccupancyConflict other = (OccupancyConflict) obj;
        if (this.attributeFirst == null) {
            if (other.attributeFirst != null) {
                return false;
            }
        } else if (!this.attributeFirst.equals(other.attributeFirst)) {
            return false;
        }

        if (this.attributeNext == null) {
            if (other.attributeNext != null) {
                return false;
            }
        } else if (!this.attributeNext.equals(other.attributeNext)) {
            return false;
        }

        if (overlapType != other.overlapType)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Adds the overlap type and the requester's resource to the base format, which reads
        // attributeNext without a null check.
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" :");
        sb.append(overlapType);
        sb.append(" Request for:");
        sb.append(attributeNext.getResource().toString());
        return sb.toString();

    }

}
