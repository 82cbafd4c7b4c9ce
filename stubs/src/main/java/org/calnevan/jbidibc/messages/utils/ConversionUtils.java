// Stands in for the protocol library's ConversionUtils: the function bits of a drive state as a bit set.
package org.calnevan.jbidibc.messages.utils;

import java.util.BitSet;

public final class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * @param functions
     *            F1-F4 in bits 0-3 and F0 in bit 4 of the first byte, F5 on in the following bytes
     * @return bit n: Fn
     */
    public static BitSet convertFunctions(byte[] functions) {
        BitSet bits = new BitSet();
        bits.set(0, (functions[0] & 0x10) != 0);
        for (int function = 1; function < 5; function++) {
            bits.set(function, (functions[0] & 1 << (function - 1)) != 0);
        }
        for (int function = 5; function < 5 + 8 * (functions.length - 1); function++) {
            bits.set(function, (functions[1 + (function - 5) / 8] & 1 << ((function - 5) % 8)) != 0);
        }
        return bits;
    }
}
