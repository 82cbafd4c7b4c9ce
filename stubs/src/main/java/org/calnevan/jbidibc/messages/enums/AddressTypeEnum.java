// Stands in for the protocol library's kinds of DCC decoder addresses.
package org.calnevan.jbidibc.messages.enums;

public enum AddressTypeEnum {
    LOCOMOTIVE, ACCESSORY;
}
