package org.calnevan.wizard.api.model;

import java.util.List;

/**
 * The nodes of a connection.
 */
public interface NodeProvider {

    List<NodeInterface> getNodes();

    void addNode(NodeInterface node);

    void removeAllNodes();
}
