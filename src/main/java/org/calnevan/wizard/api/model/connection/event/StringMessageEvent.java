/*
 * Wraps one StringData in a final field. The connection id, address and message type go to the
 * superclass first, and the getter returns the same reference.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.StringData;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * A stored string that a node reports.
 */
public class StringMessageEvent extends AbstractMessageEvent {

    private final StringData stringData;

    public StringMessageEvent(String connectionId, byte[] address, int messageType, StringData stringData) {
        super(connectionId, address, messageType);
        this.stringData = stringData;
    }

    public StringData getStringData() {
        return stringData;
    }
}
