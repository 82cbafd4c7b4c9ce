/*
 * Carries two reported values, an op code and a DriveState. The constructor sets both once, after
 * the connection id, address and message type go to the superclass. The op code is kept apart from
 * the message type, and nothing here checks either value.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.DriveState;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The drive state of a loco that a command station reports.
 */
public class CommandStationDriveStateMessageEvent extends AbstractMessageEvent {

    private final int opCode;

    private final DriveState driveState;

    public CommandStationDriveStateMessageEvent(String connectionId, byte[] address, int messageType, int opCode,
        DriveState driveState) {
        super(connectionId, address, messageType);
        this.opCode = opCode;
        this.driveState = driveState;
    }

    public int getOpCode() {
        return opCode;
    }

    public DriveState getDriveState() {
        return driveState;
    }
}
