// Stand-in for the commercial JIDE Grids DefaultExpandableRow: a tree table row with child rows that is shown
// expanded or collapsed. Adding or removing a child, expanding or a changed value tells the TreeTableModel of the
// root row to update.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

public class DefaultExpandableRow implements Row {

    private DefaultExpandableRow parent;

    private final List<Row> children = new ArrayList<>();

    private boolean expanded;

    private TreeTableModel<?> treeTableModel;

    /**
     * No values by default; subclasses give the values of their columns.
     */
    @Override
    public Object getValueAt(int columnIndex) {
        return null;
    }

    /**
     * Ignored by default; subclasses take the values of their editable columns.
     */
    @Override
    public void setValueAt(Object value, int columnIndex) {
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public List<Row> getChildren() {
        return children;
    }

    public Row addChild(Row child) {
        return addChild(children.size(), child);
    }

    public Row addChild(int index, Row child) {
        children.add(index, child);
        if (child instanceof DefaultExpandableRow) {
            ((DefaultExpandableRow) child).parent = this;
        }
        rowsChanged();
        return child;
    }

    public void removeChild(Row child) {
        if (children.remove(child)) {
            if (child instanceof DefaultExpandableRow) {
                ((DefaultExpandableRow) child).parent = null;
            }
            rowsChanged();
        }
    }

    /**
     * @return the index of the child among the children, -1 if it is none
     */
    public int getChildIndex(Row child) {
        return children.indexOf(child);
    }

    public DefaultExpandableRow getParent() {
        return parent;
    }

    /**
     * @param visibleOnly
     *            count only the descendants that are shown (below expanded rows)
     * @return the number of descendants
     */
    public int getAllChildrenCount(boolean visibleOnly) {
        if (visibleOnly && !expanded) {
            return 0;
        }
        int count = children.size();
        for (Row child : children) {
            if (child instanceof DefaultExpandableRow) {
                count += ((DefaultExpandableRow) child).getAllChildrenCount(visibleOnly);
            }
        }
        return count;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        rowsChanged();
    }

    /**
     * @return 0 for a root row, 1 for its children, ...
     */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    void setTreeTableModel(TreeTableModel<?> treeTableModel) {
        this.treeTableModel = treeTableModel;
    }

    private void rowsChanged() {
        TreeTableModel<?> model = getRootModel();
        if (model != null) {
            model.refresh();
        }
    }

    /**
     * Tells the table that a value of this row has changed; subclasses call it when they take a value.
     */
    protected void cellUpdated() {
        TreeTableModel<?> model = getRootModel();
        if (model != null) {
            model.rowUpdated(this);
        }
    }

    private TreeTableModel<?> getRootModel() {
        DefaultExpandableRow root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root.treeTableModel;
    }
}
