// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXGetLocoInfo): request LAN_X_GET_LOCO_INFO (0xE3 0xF0 Adr_MSB Adr_LSB).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXGetLocoInfo extends Z21LanXPacket {

    public Z21LanXGetLocoInfo(byte[] data) {
        super(0xE3F0, data);
    }

    public int getAddress() {
        return getLocoAddress(2);
    }
}
