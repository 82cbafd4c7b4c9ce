// Stands in for the protocol library's simulation event: the simulated node of the address reports an accessory error.
package org.calnevan.jbidibc.simulation.events;

import org.calnevan.jbidibc.messages.enums.AccessoryStateErrorEnum;

public class AccessoryStateErrorEvent {

    private final String nodeAddr;

    private final AccessoryStateErrorEnum accessoryStateError;

    public AccessoryStateErrorEvent(String nodeAddr, AccessoryStateErrorEnum accessoryStateError) {
        this.nodeAddr = nodeAddr;
        this.accessoryStateError = accessoryStateError;
    }

    public String getNodeAddr() {
        return nodeAddr;
    }

    public AccessoryStateErrorEnum getAccessoryStateError() {
        return accessoryStateError;
    }

    @Override
    public String toString() {
        return "AccessoryStateErrorEvent[nodeAddr=" + nodeAddr + ", accessoryStateError=" + accessoryStateError + "]";
    }
}
