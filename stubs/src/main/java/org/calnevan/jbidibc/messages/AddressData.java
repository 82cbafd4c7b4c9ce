// Stands in for the protocol library's DCC decoder address.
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

    public AddressTypeEnum getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AddressData[address=" + address + ", type=" + type + "]";
    }
}
