/*
 * Carries a command station's answer to a drive command: the DCC address, the acknowledge value
 * and, optionally, the number of the drive message it answers, so the answer can be paired with
 * its message when that number is present.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.enums.DriveAcknowledge;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The answer of a command station to a drive command.
 */
public class CommandStationDriveAcknowledgeMessageEvent extends AbstractMessageEvent {

    private final int dccAddress;

    private final DriveAcknowledge driveAcknowledge;

    /**
     * Boxed so that null can say the answer names no message; callers must check it before
     * unboxing.
     */
    private final Integer acknowledgedMessageNumber;

    /**
     * @param acknowledgedMessageNumber
     *            the number of the drive message, {@code null} if the answer does not tell it
     */
    public CommandStationDriveAcknowledgeMessageEvent(String connectionId, byte[] address, int messageType,
        int dccAddress, DriveAcknowledge driveAcknowledge, Integer acknowledgedMessageNumber) {
        super(connectionId, address, messageType);
        this.dccAddress = dccAddress;
        this.driveAcknowledge = driveAcknowledge;
        this.acknowledgedMessageNumber = acknowledgedMessageNumber;
    }

    public int getDccAddress() {
        return dccAddress;
    }

    public DriveAcknowledge getDriveAcknowledge() {
        return driveAcknowledge;
    }

    public Integer getAcknowledgedMessageNumber() {
        return acknowledgedMessageNumber;
    }
}
