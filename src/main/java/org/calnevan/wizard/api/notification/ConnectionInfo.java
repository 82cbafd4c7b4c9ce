/*
 * Pairs a connection id with a ConnectionState in final fields set once. Subscribers read both
 * through the getters. Nothing here checks either value for null.
 */
package org.calnevan.wizard.api.notification;

/**
 * The state of a connection, as published to the subscribers of the connection status.
 */
public class ConnectionInfo {

    private final String connectionId;

    private final ConnectionState connectionState;

    public ConnectionInfo(String connectionId, ConnectionState connectionState) {
        this.connectionId = connectionId;
        this.connectionState = connectionState;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String toString() {
        // The state prints through its own toString, which shows its phase.
        return "ConnectionInfo[connectionId=" + connectionId + ", " + connectionState + "]";
    }
}
