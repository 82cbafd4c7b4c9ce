// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanBroadcastFlags): reply to LAN_GET_BROADCASTFLAGS (header 0x51).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanBroadcastFlags extends AbstractZ21LanMessage {

    public Z21LanBroadcastFlags(int broadcastFlags) {
        super(0x51, littleEndian(4).putInt(broadcastFlags).array());
    }
}
