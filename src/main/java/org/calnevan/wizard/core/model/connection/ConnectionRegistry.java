/*
 * Holds the open connections in a concurrent map keyed by connection id. Each add or remove is
 * reported on a BehaviorSubject, so observers can follow the registry without polling it. Lookups
 * return null for an unknown id.
 */
package org.calnevan.wizard.core.model.connection;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnevan.api.json.types.ConnectionRegistryEvent;
import org.calnevan.api.json.types.ConnectionRegistryEvent.ConnectionRegistryState;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The open connections by id. Its subject tells when a connection is added or removed.
 */
@Component
public class ConnectionRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionRegistry.class);

    /**
     * A ConcurrentHashMap lets connections be added, removed and looked up from different threads.
     * It can't hold a null id.
     */
    private final Map<String, CalnevanConnection> connections = new ConcurrentHashMap<>();

    /**
     * A BehaviorSubject sends the latest event again to every new subscriber, so a late subscriber
     * at once learns of the last change.
     */
    private final BehaviorSubject<ConnectionRegistryEvent> connectionRegistrySubject = BehaviorSubject.create();

    public BehaviorSubject<ConnectionRegistryEvent> getConnectionRegistrySubject() {
        return connectionRegistrySubject;
    }

    /**
     * @return the connection or {@code null} if none has the id
     */
    public CalnevanConnection getConnection(String connectionId) {
        return connections.get(connectionId);
    }

    public void addConnection(CalnevanConnection connection) {
        LOGGER.info("Add the connection: {}", connection.getConnectionId());
        // Adding a connection whose id is already used replaces the stored one, and the new add is
        // still announced.
        connections.put(connection.getConnectionId(), connection);
        connectionRegistrySubject
            .onNext(new ConnectionRegistryEvent(connection.getConnectionId(), ConnectionRegistryState.ADD));
    }

    public void removeConnection(String connectionId) {
        LOGGER.info("Remove the connection: {}", connectionId);
        connections.remove(connectionId);
        // The REMOVE event is sent even when no connection had the id.
        connectionRegistrySubject.onNext(new ConnectionRegistryEvent(connectionId, ConnectionRegistryState.REMOVE));
    }
}
