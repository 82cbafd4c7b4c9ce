/*
 * Two callbacks, one per kind of change, each given the node that was added or removed.
 */
package org.calnevan.wizard.api.model.listener;

import org.calnevan.wizard.api.model.NodeInterface;

/**
 * Gets the nodes added to and removed from the node list.
 */
public interface NodeListListener {

    void listNodeAdded(NodeInterface node);

    void listNodeRemoved(NodeInterface node);
}
