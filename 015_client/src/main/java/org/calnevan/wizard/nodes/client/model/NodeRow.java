package org.calnevan.wizard.nodes.client.model;

import com.jidesoft.grid.DefaultExpandableRow;

import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.api.locale.Resources;

/**
 * The row of a node; its children are the rows of its accessories.
 */
public class NodeRow extends DefaultExpandableRow {

    private final AccessoryNode accessoryNode;

    public NodeRow(AccessoryNode accessoryNode) {
        this.accessoryNode = accessoryNode;
    }

    public long getUniqueId() {
        return accessoryNode.getNode().getUniqueId();
    }

    @Override
    public Object getValueAt(int columnIndex) {
        return columnIndex == 0 ? Resources.getString(NodeRow.class, "name",
            accessoryNode.getNode().getNode().getStoredString(0), ByteUtils.getUniqueIdAsString(getUniqueId())) : null;
    }

    @Override
    public String toString() {
        return "NodeRow[" + accessoryNode + "]";
    }
}
