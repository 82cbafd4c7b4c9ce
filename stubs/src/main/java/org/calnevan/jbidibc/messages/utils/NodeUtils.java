// Stands in for the protocol library's NodeUtils: the text form of node addresses, the node classes of a unique id,
// the comparison of unique ids, the address relations of nodes and the unique id forms of guest messages.
package org.calnevan.jbidibc.messages.utils;

import java.util.Arrays;
import java.util.StringJoiner;

import org.calnevan.jbidibc.messages.enums.ClassIdEnum;
import org.calnevan.jbidibc.messages.enums.TargetModeEnum;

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
     * @return the address bytes in the form {@code 1.2 (0x01 0x02)}
     */
    public static String formatAddressLong(byte[] addr) {
        StringJoiner joiner = new StringJoiner(" ");
        for (byte addrByte : addr) {
            joiner.add(String.format("0x%02X", addrByte));
        }
        return formatAddress(addr) + " (" + joiner + ")";
    }

    /**
     * @return {@code true} if the node of the address sits below the node of the parent address
     */
    public static boolean isSubNode(byte[] parentAddr, byte[] addr) {
        int parentLength = Arrays.equals(parentAddr, new byte[] { 0 }) ? 0 : parentAddr.length;
        return addr.length > parentLength && Arrays.equals(parentAddr, 0, parentLength, addr, 0, parentLength)
            && !Arrays.equals(addr, new byte[] { 0 });
    }

    /**
     * @return {@code true} if the class byte of the unique id says the node has nodes below it (bit 7)
     */
    public static boolean hasSubNodesFunctions(long uniqueId) {
        return ((uniqueId >> 48) & 0x80) != 0;
    }

    /**
     * @return the address of the node on its own bus: the last address byte
     */
    public static int getLocalAddress(byte[] addr) {
        return addr[addr.length - 1] & 0xFF;
    }

    /**
     * @return the unique id of a guest message target: the 5 bytes without the class bytes
     */
    public static byte[] getTargetModeUniqueId(long uniqueId) {
        return Arrays.copyOfRange(ByteUtils.getUniqueIdBytes(uniqueId), 2, 7);
    }

    /**
     * @return the unique id of a guest message target in the target mode UID, 5 zero bytes in the other modes
     */
    public static byte[] getTargetModeUniqueId(TargetModeEnum targetMode, long uniqueId) {
        return targetMode == TargetModeEnum.CALNEVAN_TARGET_MODE_UID ? getTargetModeUniqueId(uniqueId) : new byte[5];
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

    /**
     * @return {@code true} if the unique ids are equal without their class bytes (class and class extension), i.e. in
     *         vendor id, product id and serial number
     */
    public static boolean compareUniqueIdIgnoreClassbits(Long uniqueId, long otherUniqueId) {
        return uniqueId != null && (uniqueId & 0xFFFFFFFFFFL) == (otherUniqueId & 0xFFFFFFFFFFL);
    }
}
