/*
 * Records, for one simulation time, which requests the SIRO dispatcher granted where FCFS would
 * not, and which FCFS choices it rejected, each paired with the requester's swarm. Only
 * same-package code can create or fill it.
 */
package cymenia.swarmintelligence.dispatching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.swarmintelligence.Swarm;
import cymenia.units.Time;

public class SIROvsFCFSDecisionLogger {
    
    SIROvsFCFSDecisionLogger(Time time){
        this.time = time;
    }
    
    /**
     * Appends to both lists together, so index i of a winner list pairs with index i of its swarm
     * list; the swarm is null for a train in no swarm.
     */
    void addFCFSWinner(RequestResourceEvent request, Swarm swarm) {
        this.winnersInFCFS.add(request);
        this.swarmForFCFSWinner.add(swarm);
    }
    void addSIROWinner(RequestResourceEvent request, Swarm swarm) {
        this.winnersInSIRO.add(request);
        this.swarmForSIROWinner.add(swarm);
    }

    public List<RequestResourceEvent> getWinnersInFCFS() {
        return Collections.unmodifiableList(winnersInFCFS);
    }
    
    /**
     * Returns the live list, unlike the winner getters.
     */
    public List<Swarm> getSwarmForFCFSWinner() {
        return swarmForFCFSWinner;
    }
    
    public List<RequestResourceEvent> getWinnersInSIRO() {
        return Collections.unmodifiableList(winnersInSIRO);
    }
    
    public List<Swarm> getSwarmForSIROWinner() {
        return swarmForSIROWinner;
    }
    
    public Time getTime() {
        return time;
    }
    
    private List<RequestResourceEvent> winnersInFCFS = new ArrayList<RequestResourceEvent>();
    
    private List<RequestResourceEvent> winnersInSIRO = new ArrayList<RequestResourceEvent>();
    
    private List<Swarm> swarmForFCFSWinner = new ArrayList<Swarm>();
    
    private List<Swarm> swarmForSIROWinner = new ArrayList<Swarm>();
    
    private Time time;
    
}
