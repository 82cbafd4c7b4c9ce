// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXSetTurnout): request LAN_X_SET_TURNOUT (0x53 FAdr_MSB FAdr_LSB 10Q0A00P).
package org.calnevan.jbidibc.z21lan.message;

import org.calnevan.jbidibc.z21lan.enums.ActivationType;
import org.calnevan.jbidibc.z21lan.enums.SetTurnoutState;

public class Z21LanXSetTurnout extends Z21LanXPacket {

    public Z21LanXSetTurnout(byte[] data) {
        super(0x5300, data);
    }

    public int getAddress() {
        return ((getData()[1] & 0xFF) << 8) | (getData()[2] & 0xFF);
    }

    public SetTurnoutState getSetTurnoutState() {
        return (getData()[3] & 0x01) != 0 ? SetTurnoutState.P1 : SetTurnoutState.P0;
    }

    public ActivationType getActivation() {
        return (getData()[3] & 0x08) != 0 ? ActivationType.ACTIVATE : ActivationType.DEACTIVATE;
    }
}
