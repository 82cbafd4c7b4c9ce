// Stands in for the protocol library's simulation event: the simulated node of the address reports its identify
// state, the given one or, if none is given, the other one than it has.
package org.calnevan.jbidibc.simulation.events;

public class IdentifyEvent {

    private final String nodeAddr;

    private final Boolean identify;

    public IdentifyEvent(String nodeAddr, Boolean identify) {
        this.nodeAddr = nodeAddr;
        this.identify = identify;
    }

    public String getNodeAddr() {
        return nodeAddr;
    }

    /**
     * @return the identify state, {@code null} to toggle it
     */
    public Boolean getIdentify() {
        return identify;
    }

    @Override
    public String toString() {
        return "IdentifyEvent[nodeAddr=" + nodeAddr + ", identify=" + identify + "]";
    }
}
