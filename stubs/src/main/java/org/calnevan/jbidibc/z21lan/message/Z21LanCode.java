// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanCode): reply to LAN_GET_CODE (header 0x18).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanCode extends AbstractZ21LanMessage {

    public Z21LanCode(int code) {
        super(0x18, new byte[] { (byte) code });
    }
}
