// Stands in for the protocol library's JSON type ConnectionRegistryEvent: a connection was added to or removed from
// the registry of connections.
package org.calnevan.api.json.types;

public class ConnectionRegistryEvent {

    public enum ConnectionRegistryState {
        ADD, REMOVE;
    }

    private final String connectionId;

    private final ConnectionRegistryState connectionRegistryState;

    public ConnectionRegistryEvent(String connectionId, ConnectionRegistryState connectionRegistryState) {
        this.connectionId = connectionId;
        this.connectionRegistryState = connectionRegistryState;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public ConnectionRegistryState getConnectionRegistryState() {
        return connectionRegistryState;
    }

    @Override
    public String toString() {
        return "ConnectionRegistryEvent[connectionId=" + connectionId + ", state=" + connectionRegistryState + "]";
    }
}
