// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXTurnoutInfo): LAN_X_TURNOUT_INFO (0x43 FAdr_MSB FAdr_LSB 000000ZZ).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXTurnoutInfo extends Z21LanXPacket {

    Z21LanXTurnoutInfo(byte[] data) {
        super(data);
    }
}
