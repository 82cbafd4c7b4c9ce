/*
 * Wraps the CalnevanPort that the node named as absent. The connection id, address and message
 * type go to the superclass first. The port is kept in a final field and returned as is.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * A node reports that it does not have the port.
 */
public class LcNaMessageEvent extends AbstractMessageEvent {

    private final CalnevanPort calnevanPort;

    public LcNaMessageEvent(String connectionId, byte[] address, int messageType, CalnevanPort calnevanPort) {
        super(connectionId, address, messageType);
        this.calnevanPort = calnevanPort;
    }

    public CalnevanPort getCalnevanPort() {
        return calnevanPort;
    }
}
