// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21LanMessage): a message
// of the Z21 LAN protocol as it goes on the wire.
package org.calnevan.jbidibc.z21lan.message;

public interface Z21LanMessage {

    /**
     * @return the bytes after DataLen and Header
     */
    byte[] getData();

    /**
     * @return the whole message: DataLen and Header (little endian), then the data
     */
    byte[] toByteArray();
}
