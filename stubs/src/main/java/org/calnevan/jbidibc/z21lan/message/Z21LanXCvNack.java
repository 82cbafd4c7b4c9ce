// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXCvNack): LAN_X_CV_NACK (0x61 0x13).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXCvNack extends Z21LanXPacket {

    public Z21LanXCvNack() {
        super(withChecksum(0x61, 0x13));
    }
}
