// Stands in for the protocol library's DirectionEnum: the driving direction in a drive state.
package org.calnevan.jbidibc.messages.enums;

public enum DirectionEnum {
    BACKWARD, FORWARD;
}
