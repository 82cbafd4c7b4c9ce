/*
 * Carries the state a node reported for one accessory; the accessory number is read from that
 * state.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.AccessoryState;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The state that a node reports of one of its accessories.
 */
public class AccessoryStateMessageEvent extends AbstractMessageEvent {

    private final AccessoryState accessoryState;

    public AccessoryStateMessageEvent(String connectionId, byte[] address, int messageType,
        AccessoryState accessoryState) {
        super(connectionId, address, messageType);
        this.accessoryState = accessoryState;
    }

    public AccessoryState getAccessoryState() {
        return accessoryState;
    }

    public int getAccessoryNumber() {
        // Throws NullPointerException when the event was built with a null state, since it reads
        // from that state directly.
        return accessoryState.getAccessoryNumber();
    }
}
