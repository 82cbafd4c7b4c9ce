// Stands in for the protocol library's ProductUtils: vendor and product of a node, read from its unique id.
package org.calnevan.jbidibc.messages.utils;

public final class ProductUtils {

    private ProductUtils() {
    }

    public static int getVendorId(long uniqueId) {
        return (int) (uniqueId >> 32) & 0xFF;
    }

    public static int getPid(long uniqueId) {
        return (int) (uniqueId >> 16) & 0xFFFF;
    }

    /**
     * @return {@code true} for the radio base station (vendor 13, product 152)
     */
    public static boolean isRFBasisNode(long uniqueId) {
        return getVendorId(uniqueId) == 13 && getPid(uniqueId) == 152;
    }
}
