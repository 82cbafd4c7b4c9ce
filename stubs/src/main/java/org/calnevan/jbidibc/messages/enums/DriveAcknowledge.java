// Stands in for the protocol library's DriveAcknowledge: the answer of a command station to a drive command; the
// ordinal goes on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum DriveAcknowledge {
    NOT_ACKNOWLEDGED, ACKNOWLEDGED;
}
