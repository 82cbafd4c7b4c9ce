// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanGetLocoMode): request LAN_GET_LOCOMODE (header 0x60).
package org.calnevan.jbidibc.z21lan.message;

import java.nio.ByteBuffer;

public class Z21LanGetLocoMode extends AbstractZ21LanMessage {

    public Z21LanGetLocoMode(byte[] data) {
        super(0x60, data);
    }

    /**
     * @return the loco address, 16 bits big endian
     */
    public int getLocoAddress() {
        return ByteBuffer.wrap(getData()).getShort() & 0xFFFF;
    }
}
