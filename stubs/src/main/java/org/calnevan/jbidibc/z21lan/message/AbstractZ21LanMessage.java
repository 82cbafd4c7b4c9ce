// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.AbstractZ21LanMessage):
// a Z21 LAN message of one header with its data.
package org.calnevan.jbidibc.z21lan.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AbstractZ21LanMessage implements Z21LanMessage {

    private final int header;

    private final byte[] data;

    protected AbstractZ21LanMessage(int header, byte[] data) {
        this.header = header;
        this.data = data;
    }

    public int getHeader() {
        return header;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] toByteArray() {
        return littleEndian(4 + data.length).putShort((short) (4 + data.length)).putShort((short) header).put(data)
            .array();
    }

    /**
     * @return a buffer of the given size that writes and reads little endian, as the LAN headers do
     */
    protected static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * @return the data as little endian buffer
     */
    protected ByteBuffer dataLittleEndian() {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public String toString() {
        return (getClass().isAnonymousClass() ? "Z21LanMessage" : getClass().getSimpleName()) + "[header=0x"
            + Integer.toHexString(header) + "]";
    }
}
