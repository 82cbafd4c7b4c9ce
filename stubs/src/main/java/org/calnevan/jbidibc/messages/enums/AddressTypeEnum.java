// Stands in for the protocol library's AddressTypeEnum: the kind of a DCC address.
package org.calnevan.jbidibc.messages.enums;

public enum AddressTypeEnum {
    LOCOMOTIVE_FORWARD, LOCOMOTIVE_BACKWARD, ACCESSORY;
}
