// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXSetLocoDrive): request LAN_X_SET_LOCO_DRIVE (0xE4 0x1S Adr_MSB Adr_LSB RVVVVVVV).
package org.calnevan.jbidibc.z21lan.message;

import org.calnevan.jbidibc.z21lan.enums.LocoDirection;
import org.calnevan.jbidibc.z21lan.enums.SpeedSteps;

public class Z21LanXSetLocoDrive extends Z21LanXPacket {

    public Z21LanXSetLocoDrive(byte[] data) {
        super(0xE410, data);
    }

    public int getAddress() {
        return getLocoAddress(2);
    }

    public SpeedSteps getSpeedSteps() {
        return SpeedSteps.fromDriveCode(getData()[1] & 0x0F);
    }

    /**
     * @return the speed bits of the speed byte, as encoded for the speed steps (see Z21Utils)
     */
    public int getSpeed() {
        return getData()[4] & 0x7F;
    }

    public LocoDirection getLocoDirection() {
        return (getData()[4] & 0x80) != 0 ? LocoDirection.FORWARDS : LocoDirection.BACKWARDS;
    }
}
