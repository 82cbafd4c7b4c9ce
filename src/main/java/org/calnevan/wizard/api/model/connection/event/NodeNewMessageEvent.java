/*
 * Wraps the Node that the connection reported as new, in a final field set once. The connection
 * id, address and message type go to the superclass first.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.Node;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * A node that joined the bus.
 */
public class NodeNewMessageEvent extends AbstractMessageEvent {

    private final Node node;

    public NodeNewMessageEvent(String connectionId, byte[] address, int messageType, Node node) {
        super(connectionId, address, messageType);
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
