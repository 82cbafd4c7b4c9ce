// Stands in for the protocol library's ProtocolVersion: the version of the bus protocol a node speaks. Encoded as
// minor, major.
package org.calnevan.jbidibc.messages;

public class ProtocolVersion {

    private final int major;

    private final int minor;

    public ProtocolVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public byte[] toBytes() {
        return new byte[] { (byte) minor, (byte) major };
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
