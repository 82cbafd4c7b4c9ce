// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanConfigurationDataB): reply to the configuration B read and write (header 0x16).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanConfigurationDataB extends AbstractZ21LanMessage {

    Z21LanConfigurationDataB(byte[] data) {
        super(0x16, data);
    }
}
