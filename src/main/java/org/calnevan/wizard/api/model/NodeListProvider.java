/*
 * One connection's node list, identified by its connection id, with listeners added and removed
 * for its changes.
 */
package org.calnevan.wizard.api.model;

import org.calnevan.wizard.api.model.listener.NodeListListener;

/**
 * Provides the list of the nodes that the program shows, of one connection.
 */
public interface NodeListProvider {

    String getConnectionId();

    void addNodeListListener(NodeListListener listener);

    void removeNodeListListener(NodeListListener listener);
}
