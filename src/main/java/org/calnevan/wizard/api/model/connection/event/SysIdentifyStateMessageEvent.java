/*
 * Wraps one IdentifyState value in a final field set once. The constructor passes the connection
 * id, address and message type to the superclass before storing it, and the getter returns it as
 * received.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.enums.IdentifyState;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The identify state that a node reports.
 */
public class SysIdentifyStateMessageEvent extends AbstractMessageEvent {

    private final IdentifyState identifyState;

    public SysIdentifyStateMessageEvent(String connectionId, byte[] address, int messageType, IdentifyState identifyState) {
        super(connectionId, address, messageType);
        this.identifyState = identifyState;
    }

    public IdentifyState getIdentifyState() {
        return identifyState;
    }
}
