// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanLocoMode): reply to LAN_GET_LOCOMODE (header 0x60).
package org.calnevan.jbidibc.z21lan.message;

import java.nio.ByteBuffer;

public class Z21LanLocoMode extends AbstractZ21LanMessage {

    /**
     * @param locoMode 0 DCC, 1 MM
     */
    public Z21LanLocoMode(int locoAddress, int locoMode) {
        super(0x60, ByteBuffer.allocate(3).putShort((short) locoAddress).put((byte) locoMode).array());
    }
}
