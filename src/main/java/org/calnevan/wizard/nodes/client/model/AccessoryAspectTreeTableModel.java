/*
 * Adapts an observable list of top-level expandable rows to a tree table with four columns. Any
 * change to that list triggers a full refresh, so added, removed or replaced rows appear without
 * callers notifying the table. The cell type, editability, editor and converter depend on the row
 * type: aspect rows get typed cells in columns 1 to 3 and a dedicated editor and converter in
 * column 2, while other rows stay read-only strings. getRows starts from the shown top-level rows
 * and descends through their children, so rows under collapsed parents are included too.
 */
package org.calnevan.wizard.nodes.client.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import com.jgoodies.common.collect.ArrayListModel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;

import org.calnevan.jbidibc.messages.DccAccessory;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.nodes.client.view.DccAspectCellEditor;
import org.calnevan.wizard.nodes.client.view.DccAspectConverter;

/**
 * The tree of node, accessory and aspect rows with the columns name, DCC accessory address, DCC aspect and the buttons
 * of the aspect rows; only these three columns of aspect rows are editable. The root rows are the node rows of the
 * list model given; a change of the list shows at once.
 */
public class AccessoryAspectTreeTableModel<R extends DefaultExpandableRow> extends TreeTableModel<R>
    implements ContextSensitiveTableModel {
    private static final long serialVersionUID = 1L;

    /**
     * The position in this array is the column index and picks the resource key, so index 2 reads
     * "column.dccAspect"; the indexes 1 to 3 used below must keep this order.
     */
    private static final String[] COLUMN_KEYS = { "name", "dccAccessoryAddress", "dccAspect", "action" };

    public AccessoryAspectTreeTableModel(ArrayListModel<R> rows) {
        super(rows);
        // Every kind of list event, whether added, removed or changed, leads to the same full
        // refresh.
        rows.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                refresh();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                refresh();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                refresh();
            }
        });
    }

    /**
     * @return every row, shown or below a collapsed row, in tree order
     */
    @Override
    public List<R> getRows() {
        List<R> rows = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
            Row row = getRowAt(rowIndex);
            // Only level-0 rows are starting points, and their children come from the recursion;
            // shown child rows are skipped here so nothing is listed twice. Example: an expanded
            // node with one accessory and two aspects shows four rows, but only the node is level
            // 0, and the result is node, accessory, aspect, aspect.
            if (row instanceof DefaultExpandableRow && ((DefaultExpandableRow) row).getLevel() == 0) {
                addWithChildren(rows, (DefaultExpandableRow) row);
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private void addWithChildren(List<R> rows, DefaultExpandableRow row) {
        // The unchecked cast assumes every row in the tree is of type R.
        rows.add((R) row);
        for (Row child : row.getChildren()) {
            // Every child must be a DefaultExpandableRow, or the cast throws ClassCastException.
            addWithChildren(rows, (DefaultExpandableRow) child);
        }
    }

    @Override
    public int getColumnCount() {
        return COLUMN_KEYS.length;
    }

    @Override
    public String getColumnName(int column) {
        return Resources.getString(AccessoryAspectTreeTableModel.class, "column." + COLUMN_KEYS[column]);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Column 0 is never editable, and neither is any row that is not an aspect row; for aspect
        // rows, column 3 with the buttons is editable as well.
        return columnIndex > 0 && getRowAt(rowIndex) instanceof AspectRow;
    }

    @Override
    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        if (getRowAt(rowIndex) instanceof AspectRow) {
            switch (columnIndex) {
                case 1:
                    return DccAccessory.class;
                case 2:
                    return Integer.class;
                case 3:
                    return MappingAction.class;
                default:
                    break;
            }
        }
        // Column 0, and every column of node and accessory rows, is typed as String.
        return String.class;
    }

    @Override
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        // Returning null elsewhere leaves the table with the default editor for the cell class.
        return columnIndex == 2 && getRowAt(rowIndex) instanceof AspectRow ? DccAspectCellEditor.CONTEXT : null;
    }

    @Override
    public ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
        // Returning null elsewhere leaves the table with the default converter for the cell class.
        return columnIndex == 2 && getRowAt(rowIndex) instanceof AspectRow ? DccAspectConverter.CONTEXT : null;
    }
}
