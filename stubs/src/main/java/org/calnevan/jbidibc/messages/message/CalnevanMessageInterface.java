// Stands in for the protocol library's message interface: a bus message of address, sequence number, type and data.
package org.calnevan.jbidibc.messages.message;

public interface CalnevanMessageInterface {

    /**
     * @return the address of the node that sends or receives the message
     */
    byte[] getAddr();

    /**
     * Sets the address of the node that receives the message.
     */
    void setAddr(byte[] addr);

    int getNum();

    byte getType();

    /**
     * @return the data bytes after the type
     */
    byte[] getData();

    /**
     * @return the type followed by the data, the form in which a guest message wraps a message
     */
    byte[] getMessageContent();

    /**
     * @return the encoded message: length, address, 0, number, type, data
     */
    byte[] getContent();
}
