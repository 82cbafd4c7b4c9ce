// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXCvResult): LAN_X_CV_RESULT (0x64 0x14 CV_MSB CV_LSB value).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXCvResult extends Z21LanXPacket {

    /**
     * @param cvNumber the CV number counted from 1 (the wire counts from 0)
     */
    public Z21LanXCvResult(int cvNumber, int value) {
        super(withChecksum(0x64, 0x14, (cvNumber - 1) >> 8, cvNumber - 1, value));
    }
}
