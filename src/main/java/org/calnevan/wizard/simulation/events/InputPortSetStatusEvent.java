/*
 * An immutable request that carries a node address in text form, a port number and the input's
 * current status. All three values are final and set only by the constructor, and none is checked,
 * so a null address or status passes through. toString lists all three, for use in logs.
 */
package org.calnevan.wizard.simulation.events;

import org.calnevan.wizard.model.status.InputPortStatus;

/**
 * Asks the simulated node of the address to toggle its input port: the status is the one the input has now.
 */
public class InputPortSetStatusEvent {

    private final String nodeAddr;

    private final int portNumber;

    private final InputPortStatus status;

    public InputPortSetStatusEvent(String nodeAddr, int portNumber, InputPortStatus status) {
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

    @Override
    public String toString() {
        return "InputPortSetStatusEvent[nodeAddr=" + nodeAddr + ", portNumber=" + portNumber + ", status=" + status
            + "]";
    }
}
