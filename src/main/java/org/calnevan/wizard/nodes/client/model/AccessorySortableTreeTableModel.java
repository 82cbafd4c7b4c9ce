/*
 * Wraps the tree model for sorting and carries a collapsed flag. The flag is only stored here and
 * does not change the rows, so callers must set it whenever they collapse or expand all.
 */
package org.calnevan.wizard.nodes.client.model;

import com.jidesoft.grid.SortableTreeTableModel;

/**
 * The sortable wrapper of the tree of the nodes client; it keeps whether the rows were last collapsed or expanded all.
 */
public class AccessorySortableTreeTableModel extends SortableTreeTableModel {
    private static final long serialVersionUID = 1L;

    private boolean collapsed;

    public AccessorySortableTreeTableModel(AccessoryAspectTreeTableModel<?> model) {
        super(model);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
}
