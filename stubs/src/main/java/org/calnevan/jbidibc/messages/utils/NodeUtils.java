// Stands in for the protocol library's NodeUtils: the text form of node addresses and the node classes of a unique id.
package org.calnevan.jbidibc.messages.utils;

import java.util.StringJoiner;

import org.calnevan.jbidibc.messages.enums.ClassIdEnum;

public final class NodeUtils {

    private NodeUtils() {
    }

    /**
     * @return the address bytes joined with dots, e.g. {@code 1.2}; the interface node is {@code 0}
     */
    public static String formatAddress(byte[] addr) {
        StringJoiner joiner = new StringJoiner(".");
        for (byte addrByte : addr) {
            joiner.add(Integer.toString(addrByte & 0xFF));
        }
        return joiner.toString();
    }

    /**
     * @return the address bytes of the text form that {@link #formatAddress(byte[])} makes
     */
    public static byte[] parseAddress(String address) {
        String[] parts = address.trim().split("\\.");
        byte[] addr = new byte[parts.length];
        for (int index = 0; index < parts.length; index++) {
            addr[index] = (byte) Integer.parseInt(parts[index].trim());
        }
        return addr;
    }

    /**
     * @return {@code true} if the class byte of the unique id has the bit of the class
     */
    public static boolean hasClass(long uniqueId, ClassIdEnum classId) {
        return ((uniqueId >> 48) & (1 << classId.getBit())) != 0;
    }

    public static boolean hasBoosterFunctions(long uniqueId) {
        return hasClass(uniqueId, ClassIdEnum.BIT_BOOSTER);
    }

    public static boolean hasCommandStationFunctions(long uniqueId) {
        return hasClass(uniqueId, ClassIdEnum.BIT_DCC_GEN_DRIVE_AND_SWITCH);
    }
}
