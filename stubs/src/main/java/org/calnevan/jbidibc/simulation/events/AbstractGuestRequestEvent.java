// Stands in for the protocol library's base of the simulation events that let a simulated guest node send a guest
// request: the address of the node that the request is meant for.
package org.calnevan.jbidibc.simulation.events;

import org.calnevan.jbidibc.messages.utils.NodeUtils;

public abstract class AbstractGuestRequestEvent {

    private final byte[] targetNodeAddress;

    protected AbstractGuestRequestEvent(byte[] targetNodeAddress) {
        this.targetNodeAddress = targetNodeAddress;
    }

    public byte[] getTargetNodeAddress() {
        return targetNodeAddress;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[target=" + NodeUtils.formatAddress(targetNodeAddress) + "]";
    }
}
