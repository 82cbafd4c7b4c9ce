/*
 * Holds one DriveState in a final field that the constructor sets once, after the connection id,
 * node address and message type go to the superclass. The getter hands back that same reference,
 * not a copy.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.DriveState;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * A loco state that the command station took from elsewhere than the host, e.g. a handheld.
 */
public class CommandStationDriveManualMessageEvent extends AbstractMessageEvent {

    private final DriveState driveState;

    public CommandStationDriveManualMessageEvent(String connectionId, byte[] address, int messageType,
        DriveState driveState) {
        super(connectionId, address, messageType);
        this.driveState = driveState;
    }

    public DriveState getDriveState() {
        return driveState;
    }
}
