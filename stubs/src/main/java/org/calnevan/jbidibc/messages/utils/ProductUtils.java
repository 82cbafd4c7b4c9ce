// Stands in for the protocol library's ProductUtils: vendor and product of a node, read from its unique id, and the
// products with functions of their own (the radio base station; the ReadyXP, whose accessory mappings are vendor data).
package org.calnevan.jbidibc.messages.utils;

public final class ProductUtils {

    private ProductUtils() {
    }

    public static int getVendorId(long uniqueId) {
        return (int) (uniqueId >> 32) & 0xFF;
    }

    /**
     * The bits of the unique id that hold the product id.
     */
    public static final int PID_BITS = 16;

    public static int getPid(long uniqueId) {
        return (int) (uniqueId >> 16) & ((1 << PID_BITS) - 1);
    }

    /**
     * @return {@code true} for the radio base station (vendor 13, product 152)
     */
    public static boolean isRFBasisNode(long uniqueId) {
        return getVendorId(uniqueId) == 13 && getPid(uniqueId) == 152;
    }

    /**
     * @return {@code true} if the node is a ReadyXP (vendor 13, product 128), which holds the accessory mappings
     */
    public static boolean isNodeAccessSupported(long uniqueId) {
        return getVendorId(uniqueId) == 13 && getPid(uniqueId) == 128;
    }
}
