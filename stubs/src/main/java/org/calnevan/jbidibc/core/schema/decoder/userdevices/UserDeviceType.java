// Stands in for the protocol library's schema type UserDeviceType: a device (loco or car) in the user's device list.
package org.calnevan.jbidibc.core.schema.decoder.userdevices;

import org.calnevan.jbidibc.core.schema.decoder.commontypes.DecoderTypeType;

public class UserDeviceType {

    private Integer address;

    private String id;

    private String name;

    private DecoderTypeType deviceType;

    private DecoderType decoder;

    public Integer getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DecoderTypeType getDeviceType() {
        return deviceType;
    }

    public DecoderType getDecoder() {
        return decoder;
    }

    public UserDeviceType withAddress(Integer address) {
        this.address = address;
        return this;
    }

    public UserDeviceType withId(String id) {
        this.id = id;
        return this;
    }

    public UserDeviceType withName(String name) {
        this.name = name;
        return this;
    }

    public UserDeviceType withDeviceType(DecoderTypeType deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public UserDeviceType withDecoder(DecoderType decoder) {
        this.decoder = decoder;
        return this;
    }

    @Override
    public String toString() {
        return "UserDeviceType[address=" + address + ", id=" + id + ", name=" + name + ", deviceType=" + deviceType
            + ", decoder=" + decoder + "]";
    }
}
