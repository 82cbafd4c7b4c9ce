// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXBcTrackPowerOn): LAN_X_BC_TRACK_POWER_ON (0x61 0x01).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXBcTrackPowerOn extends Z21LanXPacket {

    Z21LanXBcTrackPowerOn(byte[] data) {
        super(data);
    }
}
