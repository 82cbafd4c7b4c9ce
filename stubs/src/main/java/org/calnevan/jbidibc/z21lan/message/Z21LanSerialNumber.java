// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanSerialNumber): reply to LAN_GET_SERIAL_NUMBER (header 0x10).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanSerialNumber extends AbstractZ21LanMessage {

    public Z21LanSerialNumber(int serialNumber) {
        super(0x10, littleEndian(4).putInt(serialNumber).array());
    }
}
