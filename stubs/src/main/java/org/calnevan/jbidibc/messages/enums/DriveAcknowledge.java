// Stands in for the protocol library's answers of a command station to a drive command, by their code on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum DriveAcknowledge {
    NOT_ACKNOWLEDGED, ACKNOWLEDGED;

    public static DriveAcknowledge valueOf(byte type) {
        return type == 0 ? NOT_ACKNOWLEDGED : ACKNOWLEDGED;
    }
}
