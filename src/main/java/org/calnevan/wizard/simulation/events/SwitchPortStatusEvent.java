/*
 * An immutable report of a switch port's status, for a node address in text form. The address,
 * port number and status are final and set only by the constructor; nothing checks them, so nulls
 * pass through.
 */
package org.calnevan.wizard.simulation.events;

import org.calnevan.wizard.model.status.SwitchPortStatus;

/**
 * The status that a switch port of the simulated node of the address has.
 */
public class SwitchPortStatusEvent {

    private final String nodeAddr;

    private final int portNumber;

    private final SwitchPortStatus status;

    public SwitchPortStatusEvent(String nodeAddr, int portNumber, SwitchPortStatus status) {
        this.nodeAddr = nodeAddr;
        this.portNumber = portNumber;
        this.status = status;
    }

    public String getNodeAddr() {
        return nodeAddr;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public SwitchPortStatus getStatus() {
        return status;
    }
}
