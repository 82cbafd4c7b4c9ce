// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXPacket): a message
// of the X-bus tunnel (header 0x40): X-header, data bytes, XOR byte.
package org.calnevan.jbidibc.z21lan.message;

import org.calnevan.jbidibc.z21lan.InvalidCheckSumException;

public class Z21LanXPacket extends AbstractZ21LanMessage {

    private final int key;

    /**
     * @param key the number the receiver dispatches on, see {@link Z21RequestFactory}
     * @param data X-header, data bytes and XOR byte
     */
    public Z21LanXPacket(int key, byte[] data) {
        super(0x40, data);
        this.key = key;
    }

    /**
     * A message whose key is X-header and DB0.
     */
    protected Z21LanXPacket(byte[] data) {
        this(((data[0] & 0xFF) << 8) | (data[1] & 0xFF), data);
    }

    public int getKey() {
        return key;
    }

    /**
     * @throws InvalidCheckSumException if the last byte is not the XOR of the bytes before it
     */
    public void verifyChecksum() {
        byte[] data = getData();
        if (data.length < 2 || xor(data, data.length - 1) != data[data.length - 1]) {
            throw new InvalidCheckSumException("Invalid XOR byte in X-bus message.");
        }
    }

    /**
     * @return the loco address in DB1 (MSB, the two top bits set from address 128 up) and DB2
     */
    protected int getLocoAddress(int msbIndex) {
        return ((getData()[msbIndex] & 0x3F) << 8) | (getData()[msbIndex + 1] & 0xFF);
    }

    /**
     * @return the given bytes with their XOR byte appended
     */
    static byte[] withChecksum(int... values) {
        byte[] data = new byte[values.length + 1];
        for (int index = 0; index < values.length; index++) {
            data[index] = (byte) values[index];
        }
        data[values.length] = xor(data, values.length);
        return data;
    }

    private static byte xor(byte[] data, int length) {
        byte xor = 0;
        for (int index = 0; index < length; index++) {
            xor ^= data[index];
        }
        return xor;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[key=0x" + Integer.toHexString(key) + "]";
    }
}
