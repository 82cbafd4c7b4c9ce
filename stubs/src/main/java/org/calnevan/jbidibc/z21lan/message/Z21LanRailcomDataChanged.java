// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanRailcomDataChanged): LAN_RAILCOM_DATACHANGED (header 0x88).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanRailcomDataChanged extends AbstractZ21LanMessage {

    Z21LanRailcomDataChanged(byte[] data) {
        super(0x88, data);
    }
}
