/*
 * An immutable notice about a port's configuration. It carries a node address in text form, a port
 * number, the port type the node signalled and a flag. All four are final and set only in the
 * constructor; nothing checks the address, the port range or a null type.
 */
package org.calnevan.wizard.simulation.events;

import org.calnevan.jbidibc.messages.enums.LcOutputType;

/**
 * A port of the simulated node of the address was configured: whether it is still a port of the signalled type.
 */
public class PortConfigEvent {

    private final String nodeAddr;

    private final int portNumber;

    private final LcOutputType signalledPortType;

    private final boolean enabled;

    public PortConfigEvent(String nodeAddr, int portNumber, LcOutputType signalledPortType, boolean enabled) {
        this.nodeAddr = nodeAddr;
        this.portNumber = portNumber;
        this.signalledPortType = signalledPortType;
        this.enabled = enabled;
    }

    public String getNodeAddr() {
        return nodeAddr;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public LcOutputType getSignalledPortType() {
        return signalledPortType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
