/*
 * A single callback for selection changes. Implementers must accept a null argument.
 */
package org.calnevan.wizard.api.model.listener;

import org.calnevan.wizard.api.model.NodeInterface;

public interface NodeSelectionListener {

    /**
     * @param selectedNode
     *            the selected node or {@code null} if none is selected
     */
    void selectedNodeChanged(NodeInterface selectedNode);
}
