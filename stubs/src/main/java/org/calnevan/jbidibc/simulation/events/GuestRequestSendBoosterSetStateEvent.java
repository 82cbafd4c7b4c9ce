// Stands in for the protocol library's simulation event: a simulated guest node switches the booster of the target node on or off.
package org.calnevan.jbidibc.simulation.events;

import org.calnevan.jbidibc.messages.enums.BoosterState;

public class GuestRequestSendBoosterSetStateEvent extends AbstractGuestRequestEvent {

    private final BoosterState boosterState;

    public GuestRequestSendBoosterSetStateEvent(byte[] targetNodeAddress, BoosterState boosterState) {
        super(targetNodeAddress);
        this.boosterState = boosterState;
    }

    public BoosterState getBoosterState() {
        return boosterState;
    }
}
