/*
 * Wraps one CommandStationState value in a final field. The constructor first passes the
 * connection id, address and message type to the superclass. The getter returns the value as
 * received, so it is null if the caller passed null.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The state that a command station reports.
 */
public class CommandStationStateMessageEvent extends AbstractMessageEvent {

    private final CommandStationState commandStationState;

    public CommandStationStateMessageEvent(String connectionId, byte[] address, int messageType,
        CommandStationState commandStationState) {
        super(connectionId, address, messageType);
        this.commandStationState = commandStationState;
    }

    public CommandStationState getCommandStationState() {
        return commandStationState;
    }
}
