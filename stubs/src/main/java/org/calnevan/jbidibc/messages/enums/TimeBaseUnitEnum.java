// Stands in for the protocol library's time bases of a switch time.
package org.calnevan.jbidibc.messages.enums;

public enum TimeBaseUnitEnum {
    UNIT_100MS, UNIT_1S;
}
