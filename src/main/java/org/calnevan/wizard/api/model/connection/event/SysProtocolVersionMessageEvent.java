/*
 * Wraps one ProtocolVersion in a final field. The constructor passes the connection id, address
 * and message type to the superclass first, and the getter returns the stored reference unchanged.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.ProtocolVersion;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The protocol version that a node reports.
 */
public class SysProtocolVersionMessageEvent extends AbstractMessageEvent {

    private final ProtocolVersion protocolVersion;

    public SysProtocolVersionMessageEvent(String connectionId, byte[] address, int messageType, ProtocolVersion protocolVersion) {
        super(connectionId, address, messageType);
        this.protocolVersion = protocolVersion;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }
}
