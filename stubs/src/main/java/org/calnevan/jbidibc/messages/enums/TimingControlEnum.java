// Stands in for the protocol library's timing controls of a DCC accessory: who switches the output off after the time.
package org.calnevan.jbidibc.messages.enums;

public enum TimingControlEnum {
    COIL_ON_OFF, OUTPUT_UNIT;
}
