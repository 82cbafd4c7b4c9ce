// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXGetTurnoutInfo): request LAN_X_GET_TURNOUT_INFO (0x43 FAdr_MSB FAdr_LSB).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXGetTurnoutInfo extends Z21LanXPacket {

    public Z21LanXGetTurnoutInfo(byte[] data) {
        super(0x4300, data);
    }

    public int getAddress() {
        return ((getData()[1] & 0xFF) << 8) | (getData()[2] & 0xFF);
    }
}
