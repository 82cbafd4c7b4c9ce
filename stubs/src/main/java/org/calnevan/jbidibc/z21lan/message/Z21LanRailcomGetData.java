// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanRailcomGetData): request LAN_RAILCOM_GETDATA (header 0x89).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanRailcomGetData extends AbstractZ21LanMessage {

    public Z21LanRailcomGetData(byte[] data) {
        super(0x89, data);
    }

    /**
     * @return the loco address after the type byte, 16 bits little endian
     */
    public int getLocoAddress() {
        return dataLittleEndian().getShort(1) & 0xFFFF;
    }
}
