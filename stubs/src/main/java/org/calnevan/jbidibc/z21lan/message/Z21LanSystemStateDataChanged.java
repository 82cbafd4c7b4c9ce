// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanSystemStateDataChanged): LAN_SYSTEMSTATE_DATACHANGED (header 0x84).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanSystemStateDataChanged extends AbstractZ21LanMessage {

    Z21LanSystemStateDataChanged(byte[] data) {
        super(0x84, data);
    }
}
