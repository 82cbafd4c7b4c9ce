// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanSetBroadcastFlags): request LAN_SET_BROADCASTFLAGS (header 0x50).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanSetBroadcastFlags extends AbstractZ21LanMessage {

    public Z21LanSetBroadcastFlags(byte[] data) {
        super(0x50, data);
    }

    /**
     * @return the flags, 32 bits little endian
     */
    public int getBroadcastFlags() {
        return dataLittleEndian().getInt();
    }
}
