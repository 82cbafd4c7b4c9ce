// Stands in for the protocol library's simulation event: a simulated guest node asks the target node for its magic.
package org.calnevan.jbidibc.simulation.events;

public class GuestRequestSendSysGetMagicEvent extends AbstractGuestRequestEvent {

    public GuestRequestSendSysGetMagicEvent(byte[] targetNodeAddress) {
        super(targetNodeAddress);
    }
}
