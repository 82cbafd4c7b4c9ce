/*
 * Pairs a CalnevanPort with the status the node reported for it. Both are set once, after the
 * connection id, address and message type go to the superclass.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The status that a node reports of one of its ports.
 */
public class LcStatMessageEvent extends AbstractMessageEvent {

    private final CalnevanPort calnevanPort;

    /**
     * A raw int; this class neither checks its range nor decodes it.
     */
    private final int portStatus;

    public LcStatMessageEvent(String connectionId, byte[] address, int messageType, CalnevanPort calnevanPort,
        int portStatus) {
        super(connectionId, address, messageType);
        this.calnevanPort = calnevanPort;
        this.portStatus = portStatus;
    }

    public CalnevanPort getCalnevanPort() {
        return calnevanPort;
    }

    public int getPortStatus() {
        return portStatus;
    }
}
