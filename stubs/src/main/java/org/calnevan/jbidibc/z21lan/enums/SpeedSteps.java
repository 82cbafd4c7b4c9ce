// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.enums.SpeedSteps): the speed step modes of the Z21 loco messages.
package org.calnevan.jbidibc.z21lan.enums;

/**
 * The code is the wire value: 128 steps are 3 in LAN_X_SET_LOCO_DRIVE and 4 in LAN_X_LOCO_INFO.
 */
public enum SpeedSteps {
    DCC14(0, 14), DCC28(2, 28), DCC128(3, 126), DCC128_LOCO_INFO(4, 126);

    private final int code;

    private final int maxSpeed;

    SpeedSteps(int code, int maxSpeed) {
        this.code = code;
        this.maxSpeed = maxSpeed;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the highest speed step of this mode
     */
    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * @param code the S bits of LAN_X_SET_LOCO_DRIVE
     * @return the mode, 128 steps for an unknown code
     */
    public static SpeedSteps fromDriveCode(int code) {
        return code == 0 ? DCC14 : code == 2 ? DCC28 : DCC128;
    }
}
