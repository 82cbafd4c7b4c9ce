// Stands in for the protocol library's ConversionUtils: the loco functions and speeds of the drive messages. The
// function bytes are F0-F4 (F0 in bit 4, F1 to F4 in bits 0 to 3), F5-F12, F13-F20, F21-F28 (lowest function in
// bit 0).
package org.calnevan.jbidibc.messages.utils;

import java.util.BitSet;

import org.calnevan.jbidibc.messages.enums.SpeedStepsEnum;

public final class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * @return bit n is function Fn
     */
    public static BitSet convertFunctions(byte[] functions) {
        BitSet bits = new BitSet(29);
        for (int number = 0; number <= 28; number++) {
            int[] position = functionPosition(number);
            bits.set(number, position[0] < functions.length && (functions[position[0]] & (1 << position[1])) != 0);
        }
        return bits;
    }

    /**
     * @return the four function bytes of the functions F0 to F28 (bit n is Fn)
     */
    public static byte[] convertFunctions(BitSet functions) {
        byte[] bytes = new byte[4];
        for (int number = 0; number <= 28; number++) {
            if (functions != null && functions.get(number)) {
                int[] position = functionPosition(number);
                bytes[position[0]] |= 1 << position[1];
            }
        }
        return bytes;
    }

    /**
     * @return byte index and bit of the function
     */
    private static int[] functionPosition(int number) {
        if (number == 0) {
            return new int[] { 0, 4 };
        }
        if (number <= 4) {
            return new int[] { 0, number - 1 };
        }
        return new int[] { 1 + (number - 5) / 8, (number - 5) % 8 };
    }

    /**
     * @param calnevanSpeed the speed on the scale of 126 steps
     * @return the speed step of the speed steps mode
     */
    public static int calnevanSpeedToDccSpeed(int calnevanSpeed, SpeedStepsEnum speedSteps) {
        int maxSpeed = speedSteps == SpeedStepsEnum.DCC14 ? 14 : speedSteps == SpeedStepsEnum.DCC28 ? 28 : 126;
        return Math.round(calnevanSpeed * maxSpeed / 126f);
    }
}
