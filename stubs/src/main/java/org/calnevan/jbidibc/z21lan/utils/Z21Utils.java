// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.utils.Z21Utils): converts the speed
// bits of the Z21 loco messages.
package org.calnevan.jbidibc.z21lan.utils;

import org.calnevan.jbidibc.z21lan.enums.SpeedSteps;

/**
 * On the wire 0 is stop and 1 emergency stop (with 28 steps also 0x10 and 0x11); step n is n + 1, and with 28
 * steps the lowest bit of n + 3 goes to bit 4. The CalneVan speed is the step on the scale of 126 steps.
 */
public class Z21Utils {

    /**
     * @return the speed bits for the CalneVan speed (0 to 126)
     */
    public int toZ21Speed(int calnevanSpeed, SpeedSteps speedSteps) {
        int step = Math.round(calnevanSpeed * speedSteps.getMaxSpeed() / 126f);
        if (step <= 0) {
            return 0;
        }
        if (speedSteps == SpeedSteps.DCC28) {
            return ((step + 3) >> 1) | (((step + 3) & 0x01) << 4);
        }
        return step + 1;
    }

    /**
     * @return the CalneVan speed (0 to 126) of the speed bits; emergency stop gives 0
     */
    public int toCalnevanSpeed(int z21Speed, SpeedSteps speedSteps) {
        return Math.round(toSpeed(z21Speed, speedSteps) * 126f / speedSteps.getMaxSpeed());
    }

    /**
     * @return the speed step of the speed bits (0 to 14, 28 or 126); emergency stop gives 0
     */
    public int toSpeed(int z21Speed, SpeedSteps speedSteps) {
        if (speedSteps == SpeedSteps.DCC28) {
            int value = ((z21Speed & 0x0F) << 1) | ((z21Speed >> 4) & 0x01);
            return Math.max(value - 3, 0);
        }
        return Math.max((z21Speed & 0x7F) - 1, 0);
    }
}
