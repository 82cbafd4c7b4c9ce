// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXBcStopped): LAN_X_BC_STOPPED (0x81 0x00).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXBcStopped extends Z21LanXPacket {

    Z21LanXBcStopped(byte[] data) {
        super(data);
    }
}
