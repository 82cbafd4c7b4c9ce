// Stands in for the protocol library's simulation event: a simulated guest node sets an accessory of the target node.
package org.calnevan.jbidibc.simulation.events;

public class GuestRequestSendAccessoryAspectEvent extends AbstractGuestRequestEvent {

    private final int accessoryNumber;

    private final int aspect;

    public GuestRequestSendAccessoryAspectEvent(byte[] targetNodeAddress, int accessoryNumber, int aspect) {
        super(targetNodeAddress);
        this.accessoryNumber = accessoryNumber;
        this.aspect = aspect;
    }

    public int getAccessoryNumber() {
        return accessoryNumber;
    }

    public int getAspect() {
        return aspect;
    }
}
