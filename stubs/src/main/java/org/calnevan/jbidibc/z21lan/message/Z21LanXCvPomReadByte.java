// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXCvPomReadByte): request LAN_X_CV_POM_READ_BYTE (0xE6 0x30 Adr_MSB Adr_LSB 0xE4|CV_MSB CV_LSB 0).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXCvPomReadByte extends Z21LanXPacket {

    public Z21LanXCvPomReadByte(byte[] data) {
        super(0xE630, data);
    }

    public int getLocoAddress() {
        return getLocoAddress(2);
    }

    /**
     * @return the CV number, counted from 1 (the wire counts from 0)
     */
    public int getCvNumber() {
        return (((getData()[4] & 0x03) << 8) | (getData()[5] & 0xFF)) + 1;
    }
}
