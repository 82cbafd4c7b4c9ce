// Stands in for the protocol library's SoftwareVersion: the firmware version a node reports.
package org.calnevan.jbidibc.messages;

public class SoftwareVersion {

    private final int major;

    private final int minor;

    private final int micro;

    public SoftwareVersion(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    /**
     * @return major, minor, micro
     */
    public byte[] toBytes() {
        return new byte[] { (byte) major, (byte) minor, (byte) micro };
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + micro;
    }
}
