/*
 * Event for one change of a guest node's subscriptions. It holds the action, the node address and
 * the mask of the message classes that changed. A unique id can be attached afterwards through
 * withUniqueId.
 */
package org.calnevan.wizard.localhost.event;

import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;

/**
 * A guest node was added to or removed from the subscribers of message classes.
 */
public class SubscriberEvent {

    public enum SubscribeAction {
        add, remove;
    }

    private final SubscribeAction action;

    /**
     * Stored as passed, not copied.
     */
    private final byte[] nodeAddress;

    private final int messageClasses;

    /**
     * Not final and not set by the constructor; it stays null unless withUniqueId is called.
     */
    private Long uniqueId;

    /**
     * @param messageClasses
     *            the bits (MessageClassEnum values) of the message classes that changed
     */
    public SubscriberEvent(SubscribeAction action, byte[] nodeAddress, int messageClasses) {
        this.action = action;
        this.nodeAddress = nodeAddress;
        this.messageClasses = messageClasses;
    }

    /**
     * Mutates this event and returns it, so the call can be chained onto the constructor. Calling
     * it on an event that was already passed on changes what every holder sees.
     */
    public SubscriberEvent withUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
        return this;
    }

    public SubscribeAction getAction() {
        return action;
    }

    public byte[] getNodeAddress() {
        return nodeAddress;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    /**
     * Boxes the int, so the result is never null.
     */
    public Integer getMessageClasses() {
        return messageClasses;
    }

    @Override
    public String toString() {
        return "SubscriberEvent[action=" + action + ", address=" + NodeUtils.formatAddress(nodeAddress)
            + ", uniqueId=" + ByteUtils.formatHexUniqueId(uniqueId) + ", messageClasses=" + messageClasses + "]";
    }
}
