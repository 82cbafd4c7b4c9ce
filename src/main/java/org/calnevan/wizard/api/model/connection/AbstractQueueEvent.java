/*
 * The base of queued connection events, carrying only the id of the connection that produced them.
 */
package org.calnevan.wizard.api.model.connection;

/**
 * An event of a connection that is handed on through a queue.
 */
public abstract class AbstractQueueEvent {

    private final String connectionId;

    protected AbstractQueueEvent(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
