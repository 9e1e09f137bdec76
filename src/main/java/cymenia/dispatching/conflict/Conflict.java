/*
 * Abstract base for a dispatching conflict between two trains, identified by a ConflictType that
 * the subclass constructors assign. Subclasses supply the first train, the next train and the
 * requested resources, and decide whether dispatching is needed. Equality and hashing here cover
 * only the type, and subclasses add their own fields on top.
 */
package cymenia.dispatching.conflict;

import java.util.List;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

public abstract class Conflict {
    /**
     * Left null by this class and set in the subclass constructors shown; equals compares it by
     * reference.
     */
    protected ConflictType conflictType;

    public ConflictType getConflictType() {
        return conflictType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((conflictType == null) ? 0 : conflictType.hashCode());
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
        final Conflict other = (Conflict) obj;
        if (conflictType != other.conflictType)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Formats as next train number, arrow, first train number, then the type, for example "202
        // -> 101 :OCCUPANCY", so both train getters must return non-null here.
        return new StringBuilder().append(getNextTrain().getTrain().getNumber()).append(" -> ")
                .append(getFirstTrain().getTrain().getNumber()).append(" :").append(conflictType).toString();
    }

    public abstract List<IInfrastructureResource> getRequestResouces();

    public abstract AbstractTrainSimulator getFirstTrain();

    public abstract AbstractTrainSimulator getNextTrain();

    public abstract boolean isRequireDispatching();

}
