// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXSetLocoFunction): request LAN_X_SET_LOCO_FUNCTION (0xE4 0xF8 Adr_MSB Adr_LSB TTNNNNNN).
package org.calnevan.jbidibc.z21lan.message;

import org.calnevan.jbidibc.z21lan.enums.SwitchType;

public class Z21LanXSetLocoFunction extends Z21LanXPacket {

    public Z21LanXSetLocoFunction(byte[] data) {
        super(0xE400, data);
    }

    public int getAddress() {
        return getLocoAddress(2);
    }

    public int getFunctionIndex() {
        return getData()[4] & 0x3F;
    }

    public SwitchType getSwitchType() {
        return SwitchType.values()[Math.min((getData()[4] & 0xC0) >> 6, 2)];
    }
}
