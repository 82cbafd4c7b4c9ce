// Stands in for the protocol library's simulation event: the simulated node of the address reports that it stalls
// (or no longer stalls).
package org.calnevan.jbidibc.simulation.events;

public class StallEvent {

    private final String nodeAddr;

    private final boolean stall;

    public StallEvent(String nodeAddr, boolean stall) {
        this.nodeAddr = nodeAddr;
        this.stall = stall;
    }

    public String getNodeAddr() {
        return nodeAddr;
    }

    public boolean isStall() {
        return stall;
    }

    @Override
    public String toString() {
        return "StallEvent[nodeAddr=" + nodeAddr + ", stall=" + stall + "]";
    }
}
