/*
 * An immutable report of an input port's status, for a node address in text form. The values are
 * final and unchecked, so null or out-of-range values pass through unchanged. Unlike the
 * set-status request, it has no toString of its own.
 */
package org.calnevan.wizard.simulation.events;

import org.calnevan.wizard.model.status.InputPortStatus;

/**
 * The status that an input port of the simulated node of the address has.
 */
public class InputPortStatusEvent {

    private final String nodeAddr;

    private final int portNumber;

    private final InputPortStatus status;

    public InputPortStatusEvent(String nodeAddr, int portNumber, InputPortStatus status) {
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

    public InputPortStatus getStatus() {
        return status;
    }
}
