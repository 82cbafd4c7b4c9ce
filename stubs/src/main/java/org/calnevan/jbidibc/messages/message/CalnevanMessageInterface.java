// Stands in for the protocol library's message interface: a bus message of address, sequence number, type and data.
package org.calnevan.jbidibc.messages.message;

public interface CalnevanMessageInterface {

    /**
     * @return the address of the node that sends or receives the message
     */
    byte[] getAddr();

    int getNum();

    byte getType();

    /**
     * @return the data bytes after the type
     */
    byte[] getData();

    /**
     * @return the encoded message: length, address, 0, number, type, data
     */
    byte[] getContent();
}
