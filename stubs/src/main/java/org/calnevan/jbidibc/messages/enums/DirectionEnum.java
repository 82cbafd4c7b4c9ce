// Stands in for the protocol library's driving direction of a loco in a drive state.
package org.calnevan.jbidibc.messages.enums;

public enum DirectionEnum {
    BACKWARD, FORWARD;
}
