// Stands in for the protocol library's listener of distributed messages: the guest messages (subscribe, unsubscribe,
// send) that nodes on the bus send to the host.
package org.calnevan.jbidibc.core;

import org.calnevan.jbidibc.core.node.CalnevanNode;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;

public interface CalnevanDistributedMessageListener {

    /**
     * @param calnevanNode
     *            the node that sent the message
     * @param message
     *            the guest message
     */
    void handleDistributedMessage(CalnevanNode calnevanNode, CalnevanMessageInterface message);
}
