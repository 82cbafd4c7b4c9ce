// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanXLocoInfo): LAN_X_LOCO_INFO (0xEF ...).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanXLocoInfo extends Z21LanXPacket {

    Z21LanXLocoInfo(byte[] data) {
        super(data);
    }
}
