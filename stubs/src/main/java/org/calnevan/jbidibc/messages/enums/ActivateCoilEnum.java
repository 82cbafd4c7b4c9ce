// Stands in for the protocol library's coil states of a DCC accessory command.
package org.calnevan.jbidibc.messages.enums;

public enum ActivateCoilEnum {
    COIL_OFF, COIL_ON;
}
