/*
 * Pairs a train with an infrastructure resource for one side of a conflict, and captures the
 * train's delay at construction, clamped to zero. Grant and release times are not stored but read
 * from the resource on every call. Equality and hashing use only the train and the resource.
 */
package cymenia.dispatching.conflict;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class TrainAttribute {
    private AbstractTrainSimulator train;
    private Duration delay;
    private IInfrastructureResource resource;

    /**
     * OccupancyConflict uses this factory for the requester side.
     */
    public static TrainAttribute getInstance(AbstractTrainSimulator train, IInfrastructureResource resource) {
        return new TrainAttribute(train, resource, false);
    }

    /**
     * OccupancyConflict uses this factory for the occupier side.
     */
    public static TrainAttribute getInstanceOccupied(AbstractTrainSimulator train, IInfrastructureResource resource) {
        return new TrainAttribute(train, resource, true);
    }

    private TrainAttribute(AbstractTrainSimulator train, IInfrastructureResource resource, boolean isOccupied) {
        this.train = train;
        this.resource = resource;
        // A null or negative train delay becomes zero seconds, so -45 s gives 0 s while 120 s is
        // kept; the train itself must be non-null.
        this.delay = (train.getDelay() == null || train.getDelay().getTotalSecond()<0) ? Duration.fromTotalSecond(0) : train.getDelay();

    }

    public AbstractTrainSimulator getTrainSimulator() {
        return train;
    }

    /**
     * Delegates to the resource each time, so the value is the resource's current grant time and
     * not one captured at construction.
     */
    public Time getResourceGrantTime() {
        return resource.getGrantTime();
    }

    public Time getResourceReleaseTime() {
        return resource.getReleaseTime();
    }

    public IInfrastructureResource getResource() {
        return resource;
    }

    public Duration getDelay() {
        return delay;
    }

    @Override
    public int hashCode() {
        // excluding delay from hashCode and equals
        final int prime = 31;
        int result = 1;
        result = prime * result + ((resource == null) ? 0 : resource.hashCode());
        result = prime * result + ((train == null) ? 0 : train.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TrainAttribute other = (TrainAttribute) obj;
        if (resource == null) {
            if (other.resource != null)
                return false;
        } else if (!resource.equals(other.resource))
            return false;
        if (train == null) {
            if (other.train != null)
                return false;
        } else if (!train.equals(other.train))
            return false;

        return true;

    }

    @Override
    public String toString() {
        // Reads the grant and release times from the resource, so the resource must be non-null
        // when printing.
        return new StringBuilder().append("TrainAttribute [train=").append(train).append(", grantTime=")
                .append(resource.getGrantTime()).append(", releaseTime=").append(resource.getReleaseTime())
                .append(", delay=").append(delay).append("]").toString();
    }

}
