/*
 * Carries the state a booster reported, unchanged, together with the sender address and message
 * type held by the base class.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.enums.BoosterState;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The state that a booster reports.
 */
public class BoosterStateMessageEvent extends AbstractMessageEvent {

    private final BoosterState boosterState;

    public BoosterStateMessageEvent(String connectionId, byte[] address, int messageType, BoosterState boosterState) {
        super(connectionId, address, messageType);
        this.boosterState = boosterState;
    }

    public BoosterState getBoosterState() {
        return boosterState;
    }
}
