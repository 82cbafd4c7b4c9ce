// Stands in for the protocol library's TimeBaseUnitEnum: the unit of the switch time of a DCC accessory.
package org.calnevan.jbidibc.messages.enums;

public enum TimeBaseUnitEnum {
    UNIT_100MS;
}
