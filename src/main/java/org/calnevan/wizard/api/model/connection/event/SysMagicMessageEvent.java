/*
 * Holds the reported magic as a plain int, set once after the connection id, address and message
 * type go to the superclass.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The magic that a node reports.
 */
public class SysMagicMessageEvent extends AbstractMessageEvent {

    private final int magic;

    public SysMagicMessageEvent(String connectionId, byte[] address, int messageType, int magic) {
        super(connectionId, address, messageType);
        this.magic = magic;
    }

    public int getMagic() {
        return magic;
    }
}
