// Stands in for the protocol library's TimingControlEnum: who ends the switch time of a DCC accessory output.
package org.calnevan.jbidibc.messages.enums;

public enum TimingControlEnum {
    OUTPUT_UNIT;
}
