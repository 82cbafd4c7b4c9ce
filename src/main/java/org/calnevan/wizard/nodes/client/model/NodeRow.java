/*
 * Wraps an AccessoryNode as an expandable row of a JIDE tree table. Only the first column shows
 * anything: a localized name built from the node's label, or its stored string 0 when the label is
 * blank, together with its unique id as text.
 */
package org.calnevan.wizard.nodes.client.model;

import com.jidesoft.grid.DefaultExpandableRow;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.NodeInterface;

/**
 * The row of a node, named by its label or else its product name; its children are the rows of its accessories.
 */
public class NodeRow extends DefaultExpandableRow {

    private final AccessoryNode accessoryNode;

    public NodeRow(AccessoryNode accessoryNode) {
        this.accessoryNode = accessoryNode;
    }

    /**
     * Read through the wrapped accessory node on every call, so nothing is cached in the row.
     */
    public long getUniqueId() {
        return accessoryNode.getNode().getUniqueId();
    }

    @Override
    public Object getValueAt(int columnIndex) {
        NodeInterface node = accessoryNode.getNode();
        // Every column other than 0 yields null. StringUtils.defaultIfBlank uses stored string 0
        // of the node's node when the label is null, empty or only whitespace.
        return columnIndex == 0 ? Resources.getString(NodeRow.class, "name",
            StringUtils.defaultIfBlank(node.getLabel(), node.getNode().getStoredString(0)),
            ByteUtils.getUniqueIdAsString(getUniqueId())) : null;
    }

    @Override
    public String toString() {
        return "NodeRow[" + accessoryNode + "]";
    }
}
