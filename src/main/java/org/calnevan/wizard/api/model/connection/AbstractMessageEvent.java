/*
 * Adds to a connection event the sender's address, the message type and a sequence number that is
 * set after construction; isMatchingNode ties the event to a node by its address.
 */
package org.calnevan.wizard.api.model.connection;

import java.util.Arrays;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.calnevan.wizard.api.model.NodeInterface;

/**
 * A message that a node sent on the bus of a connection.
 */
public abstract class AbstractMessageEvent extends AbstractQueueEvent {

    private final byte[] address;

    private final int messageType;

    /**
     * Not final: the sequence number is filled in by setMessageNum after construction and is 0
     * until then.
     */
    private int messageNum;

    protected AbstractMessageEvent(String connectionId, byte[] address, int messageType) {
        super(connectionId);
        this.address = address;
        this.messageType = messageType;
    }

    public byte[] getAddress() {
        return address;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * @return the sequence number of the message
     */
    public int getMessageNum() {
        return messageNum;
    }

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    /**
     * @return {@code true} if the node sent the message
     */
    public boolean isMatchingNode(NodeInterface node) {
        // Arrays.equals compares content, since the event and the node hold different array
        // objects; a null node gives false.
        return node != null && Arrays.equals(address, node.getAddr());
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
