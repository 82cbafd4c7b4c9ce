package org.calnevan.wizard.localhost;

import java.util.List;

import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.wizard.api.model.NodeInterface;

/**
 * Publishes node messages either to the subscribers of one node or, wrapped as guest response
 * notifications carrying the given source node, to every subscription in a supplied list.
 */
public interface CalnevanDistributedMessagePublisher {

    /**
     * Distribute the message to the subscribers of the node.
     * 
     * @param nodeSubscriptionData
     *            the node subscription data listeners
     * @param message
     *            the message
     */
    void publishMessage(NodeSubscriptionData nodeSubscriptionData, CalnevanMessageInterface message);

    /**
     * Distribute the message as GuestResponseNotify.
     * 
     * @param sourceNode
     *            the source node to set as source of the distributed message
     * @param message
     *            the message
     * @param guestSubscriptionList
     *            the list with the subscriptions to publish the message
     */
    void publishAsGuestResponseNotifyMessage(NodeInterface sourceNode, CalnevanMessageInterface message,
        List<NodeSubscriptionData> guestSubscriptionList) throws ProtocolException;

}
