package org.calnevan.wizard.client.common.controller;

import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.listener.NodeSelectionListener;

/**
 * Provides the node that the user selected in the node list.
 */
public interface NodeSelectionProvider {

    /**
     * @return the selected node or {@code null} if none is selected
     */
    NodeInterface getSelectedNode();

    void addNodeSelectionListener(NodeSelectionListener listener);

    void removeNodeSelectionListener(NodeSelectionListener listener);
}
