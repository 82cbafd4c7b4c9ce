// Stands in for the protocol library's ActivateCoilEnum: whether a DCC accessory output is switched on or off.
package org.calnevan.jbidibc.messages.enums;

public enum ActivateCoilEnum {
    COIL_OFF, COIL_ON;
}
