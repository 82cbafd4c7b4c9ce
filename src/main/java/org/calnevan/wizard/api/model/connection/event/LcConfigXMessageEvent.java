/*
 * Wraps one LcConfigX in a final field. The constructor first passes the connection id, address
 * and message type to the superclass, and the getter returns the stored reference unchanged.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.LcConfigX;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The configuration that a node reports of one of its ports.
 */
public class LcConfigXMessageEvent extends AbstractMessageEvent {

    private final LcConfigX lcConfigX;

    public LcConfigXMessageEvent(String connectionId, byte[] address, int messageType, LcConfigX lcConfigX) {
        super(connectionId, address, messageType);
        this.lcConfigX = lcConfigX;
    }

    public LcConfigX getLcConfigX() {
        return lcConfigX;
    }
}
