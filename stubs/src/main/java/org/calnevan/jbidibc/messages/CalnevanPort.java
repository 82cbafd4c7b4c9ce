// Stands in for the protocol library's port address of a message: the port type code and the port number.
package org.calnevan.jbidibc.messages;

import java.util.Arrays;

import org.calnevan.jbidibc.messages.enums.LcOutputType;

public class CalnevanPort {

    private final byte[] values;

    /**
     * @param values
     *            the port type code and the port number
     */
    public CalnevanPort(byte[] values) {
        this.values = values;
    }

    public byte[] getValues() {
        return values;
    }

    /**
     * @return the port type, {@code null} for an unknown code (as the end of a port list has)
     */
    public LcOutputType getPortType() {
        return LcOutputType.valueOf(values[0]);
    }

    public int getPortNumber() {
        return values[1] & 0xFF;
    }

    /**
     * @return the port of "not available" that ends a port list
     */
    public static CalnevanPort prepareCalnevanPortNa() {
        return new CalnevanPort(new byte[] { (byte) 255, (byte) 255 });
    }

    @Override
    public String toString() {
        return "CalnevanPort" + Arrays.toString(values);
    }
}
