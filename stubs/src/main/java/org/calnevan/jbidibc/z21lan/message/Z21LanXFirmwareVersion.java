// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXFirmwareVersion): LAN_X_GET_FIRMWARE_VERSION reply (0xF3 0x0A V_MSB V_LSB).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXFirmwareVersion extends Z21LanXPacket {

    Z21LanXFirmwareVersion(byte[] data) {
        super(data);
    }
}
