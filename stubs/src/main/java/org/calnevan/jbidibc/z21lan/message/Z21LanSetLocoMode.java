// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanSetLocoMode): request LAN_SET_LOCOMODE (header 0x61).
package org.calnevan.jbidibc.z21lan.message;

import java.nio.ByteBuffer;

public class Z21LanSetLocoMode extends AbstractZ21LanMessage {

    public Z21LanSetLocoMode(byte[] data) {
        super(0x61, data);
    }

    /**
     * @return the loco address, 16 bits big endian
     */
    public int getLocoAddress() {
        return ByteBuffer.wrap(getData()).getShort() & 0xFFFF;
    }

    /**
     * @return 0 DCC, 1 MM
     */
    public int getLocoMode() {
        return getData()[2] & 0xFF;
    }
}
