// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanLogOff): request LAN_LOGOFF (header 0x30).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanLogOff extends AbstractZ21LanMessage {

    public Z21LanLogOff(byte[] data) {
        super(0x30, data);
    }
}
