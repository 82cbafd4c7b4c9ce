package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.enums.DriveAcknowledge;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The answer of the command station to a drive command of the host.
 */
public class CommandStationDriveAcknowledgeMessageEvent extends AbstractMessageEvent {

    private final int dccAddress;

    private final DriveAcknowledge driveAcknowledge;

    public CommandStationDriveAcknowledgeMessageEvent(String connectionId, byte[] address, int messageType,
        int dccAddress, DriveAcknowledge driveAcknowledge) {
        super(connectionId, address, messageType);
        this.dccAddress = dccAddress;
        this.driveAcknowledge = driveAcknowledge;
    }

    public int getDccAddress() {
        return dccAddress;
    }

    public DriveAcknowledge getDriveAcknowledge() {
        return driveAcknowledge;
    }
}
