// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXBcTrackPowerOff): LAN_X_BC_TRACK_POWER_OFF (0x61 0x00).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXBcTrackPowerOff extends Z21LanXPacket {

    Z21LanXBcTrackPowerOff(byte[] data) {
        super(data);
    }
}
