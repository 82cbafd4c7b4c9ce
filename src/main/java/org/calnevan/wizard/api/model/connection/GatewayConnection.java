package org.calnevan.wizard.api.model.connection;

import org.calnevan.jbidibc.core.CalnevanDistributedMessageListener;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.wizard.api.model.NodeInterface;

/**
 * A connection that carries guest messages: the guest requests of its nodes go to the distributed message listener,
 * and the answers for the guests are sent to their nodes.
 */
public interface GatewayConnection {

    /**
     * Sends the message to the node.
     */
    void publishCalnevanMessage(NodeInterface node, CalnevanMessageInterface message);

    /**
     * @param listener
     *            gets the guest requests while the local host is enabled, {@code null} to stop
     */
    void setDistributedMessageListener(CalnevanDistributedMessageListener listener);
}
