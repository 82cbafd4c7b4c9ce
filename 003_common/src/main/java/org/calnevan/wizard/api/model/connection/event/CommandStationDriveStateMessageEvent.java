package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.DriveState;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The state of a loco as the command station reports it, e.g. on a query of its loco list.
 */
public class CommandStationDriveStateMessageEvent extends AbstractMessageEvent {

    private final DriveState driveState;

    public CommandStationDriveStateMessageEvent(String connectionId, byte[] address, int messageType,
        DriveState driveState) {
        super(connectionId, address, messageType);
        this.driveState = driveState;
    }

    public DriveState getDriveState() {
        return driveState;
    }
}
