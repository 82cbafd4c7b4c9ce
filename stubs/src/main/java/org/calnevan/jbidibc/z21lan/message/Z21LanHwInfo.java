// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanHwInfo): reply to LAN_GET_HWINFO (header 0x1A).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanHwInfo extends AbstractZ21LanMessage {

    /**
     * @param firmwareVersion BCD, e.g. 0x0142 for 1.42
     */
    public Z21LanHwInfo(int hwType, int firmwareVersion) {
        super(0x1A, littleEndian(8).putInt(hwType).putInt(firmwareVersion).array());
    }
}
