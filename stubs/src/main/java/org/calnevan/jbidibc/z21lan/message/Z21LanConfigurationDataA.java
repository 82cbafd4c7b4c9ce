// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanConfigurationDataA): reply to the configuration A read and write (header 0x12).
package org.calnevan.jbidibc.z21lan.message;

public class Z21LanConfigurationDataA extends AbstractZ21LanMessage {

    Z21LanConfigurationDataA(byte[] data) {
        super(0x12, data);
    }
}
