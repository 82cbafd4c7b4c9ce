// Stands in for the protocol library's ByteUtils: byte values and the forms of a node's unique id (7 bytes: class,
// class extension, vendor id, product id (2 bytes), serial number (2 bytes)).
package org.calnevan.jbidibc.messages.utils;

import java.util.Arrays;

public final class ByteUtils {

    private static final int UNIQUE_ID_LENGTH = 7;

    private ByteUtils() {
    }

    public static int getInt(byte value) {
        return value & 0xFF;
    }

    public static byte getLowByte(int value) {
        return (byte) value;
    }

    /**
     * @return the low byte of the value with only the bits of the mask
     */
    public static byte getLowByte(int value, int mask) {
        return (byte) (value & mask);
    }

    public static byte getHighByte(int value) {
        return (byte) (value >> 8);
    }

    /**
     * @return {@code true} if the bit of the value at the index equals the bit value (0 or 1)
     */
    public static boolean isBitSetEqual(int value, int bitValue, int bitIndex) {
        return getBit(value, bitIndex) == bitValue;
    }

    public static int getBit(int value, int bitIndex) {
        return (value >> bitIndex) & 0x01;
    }

    public static boolean arrayEquals(byte[] first, byte[] second) {
        return Arrays.equals(first, second);
    }

    /**
     * @return the unique id as 14 hex digits with the prefix 0x, or "null"
     */
    public static String formatHexUniqueId(Long uniqueId) {
        return uniqueId != null ? "0x" + getUniqueIdAsString(uniqueId) : "null";
    }

    /**
     * @return the unique id bytes (all 7 or the 5 of a target) as hex digits
     */
    public static String convertUniqueIdToString(byte[] uniqueId) {
        StringBuilder text = new StringBuilder();
        for (byte value : uniqueId) {
            text.append(String.format("%02X", value));
        }
        return text.toString();
    }

    /**
     * @return the bytes as hex digits, separated by blanks
     */
    public static String bytesToHex(byte[] data) {
        return bytesToHex(data, data.length);
    }

    /**
     * @return the first length bytes as hex digits, separated by blanks
     */
    public static String bytesToHex(byte[] data, int length) {
        StringBuilder hex = new StringBuilder();
        for (int index = 0; index < length; index++) {
            hex.append(index > 0 ? " " : "").append(String.format("%02X", data[index]));
        }
        return hex.toString();
    }

    public static byte[] subArray(byte[] data, int offset, int length) {
        return java.util.Arrays.copyOfRange(data, offset, offset + length);
    }

    public static String intToHex(int value) {
        return String.format("%02X", value);
    }

    public static String int32ToHex(int value) {
        return String.format("%08X", value);
    }

    /**
     * @return the unique id of the hex digits of {@link #getUniqueIdAsString(long)}
     */
    public static Long parseHexUniqueId(String uniqueId) {
        return Long.parseLong(uniqueId.trim(), 16);
    }

    /**
     * @return the unique id as 14 hex digits, without separators (as the accessory mappings hold it)
     */
    public static String getUniqueIdAsString(long uniqueId) {
        return String.format("%014X", uniqueId);
    }

    /**
     * @return the unique id as 14 hex digits, the form of {@link #getUniqueIdAsString(long)}
     */
    public static String formatHexUniqueId(long uniqueId) {
        return getUniqueIdAsString(uniqueId);
    }

    public static byte[] getUniqueIdBytes(long uniqueId) {
        byte[] bytes = new byte[UNIQUE_ID_LENGTH];
        for (int index = 0; index < UNIQUE_ID_LENGTH; index++) {
            bytes[index] = (byte) (uniqueId >> (8 * (UNIQUE_ID_LENGTH - 1 - index)));
        }
        return bytes;
    }

    /**
     * @return the unique id of the 7 bytes from offset on
     */
    public static long convertUniqueIdToLong(byte[] data, int offset) {
        long uniqueId = 0;
        for (int index = 0; index < UNIQUE_ID_LENGTH; index++) {
            uniqueId = (uniqueId << 8) | (data[offset + index] & 0xFF);
        }
        return uniqueId;
    }
}
