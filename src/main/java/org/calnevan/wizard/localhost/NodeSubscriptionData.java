/*
 * Value holder for one subscribing guest node as taken from a subscription request; toString
 * formats it for logs.
 */
package org.calnevan.wizard.localhost;

import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;

/**
 * A guest node that subscribed: its address, the target mode it used and its unique id.
 */
public class NodeSubscriptionData {

    /**
     * The array is stored and returned as is, not copied, so a caller that changes it changes this
     * record.
     */
    private final byte[] subscriberAddress;

    private final TargetModeEnum targetMode;

    /**
     * Boxed, and the constructor accepts null.
     */
    private final Long subscriberUniqueId;

    /**
     * Has no getter; only toString reads it.
     */
    private final Integer subscription;

    /**
     * @param subscription
     *            the subscription mask of the request, {@code null} if the request has none
     */
    public NodeSubscriptionData(byte[] subscriberAddress, TargetModeEnum targetMode, Long subscriberUniqueId,
        Integer subscription) {
        this.subscriberAddress = subscriberAddress;
        this.targetMode = targetMode;
        this.subscriberUniqueId = subscriberUniqueId;
        this.subscription = subscription;
    }

    public byte[] getSubscriberAddress() {
        return subscriberAddress;
    }

    public TargetModeEnum getTargetMode() {
        return targetMode;
    }

    public Long getSubscriberUniqueId() {
        return subscriberUniqueId;
    }

    @Override
    public String toString() {
        // Address and unique id are formatted by the library utilities. The subscription prints as
        // null when the request had none.
        return "NodeSubscriptionData[address=" + NodeUtils.formatAddress(subscriberAddress) + ", targetMode="
            + targetMode + ", uniqueId=" + ByteUtils.formatHexUniqueId(subscriberUniqueId) + ", subscription="
            + subscription + "]";
    }
}
