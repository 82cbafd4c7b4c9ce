// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXStatusChanged): LAN_X_STATUS_CHANGED (0x62 0x22 state).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXStatusChanged extends Z21LanXPacket {

    Z21LanXStatusChanged(byte[] data) {
        super(data);
    }
}
