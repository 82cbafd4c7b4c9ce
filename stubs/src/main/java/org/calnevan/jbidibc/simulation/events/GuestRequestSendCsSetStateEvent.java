// Stands in for the protocol library's simulation event: a simulated guest node sets (or queries) the state of the command station of the target node.
package org.calnevan.jbidibc.simulation.events;

import org.calnevan.jbidibc.messages.enums.CommandStationState;

public class GuestRequestSendCsSetStateEvent extends AbstractGuestRequestEvent {

    private final CommandStationState commandStationState;

    public GuestRequestSendCsSetStateEvent(byte[] targetNodeAddress, CommandStationState commandStationState) {
        super(targetNodeAddress);
        this.commandStationState = commandStationState;
    }

    public CommandStationState getCommandStationState() {
        return commandStationState;
    }
}
