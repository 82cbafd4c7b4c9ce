package org.calnevan.wizard.gateway.model.connection;

import org.calnevan.wizard.api.model.NodeProvider;

/**
 * The connection of a guest to the nodes of a bus connection.
 */
public interface ProxyCalnevanConnection {

    /**
     * @return the proxy nodes of the nodes of the bus connection
     */
    NodeProvider getNodeProvider();

    /**
     * @return the id of the bus connection
     */
    String getConnectionId();

    /**
     * Ends the connection: no more message events, no nodes.
     */
    void close();
}
