// Stands in for the protocol library's AddressData: a DCC address and its kind.
package org.calnevan.jbidibc.messages;

import org.calnevan.jbidibc.messages.enums.AddressTypeEnum;

public class AddressData {

    private final int address;

    private final AddressTypeEnum type;

    public AddressData(int address, AddressTypeEnum type) {
        this.address = address;
        this.type = type;
    }

    public int getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "AddressData[address=" + address + ", type=" + type + "]";
    }
}
