package org.calnevan.wizard.client.common.table;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;

import javax.swing.table.TableModel;

/**
 * A table with a text to show while it has no rows. Its model is sortable: a model that is not a SortableTableModel
 * is wrapped in one.
 */
public abstract class AbstractEmptyTable extends SortableTable {
    private static final long serialVersionUID = 1L;

    private final String emptyTableText;

    protected AbstractEmptyTable(TableModel tableModel, String emptyTableText) {
        super(tableModel instanceof SortableTableModel ? tableModel : new SortableTableModel(tableModel));
        this.emptyTableText = emptyTableText;
    }

    /**
     * Makes the rows high enough for the text of the table's font.
     */
    public void adjustRowHeight() {
        setRowHeight(Math.max(getRowHeight(), getFontMetrics(getFont()).getHeight() + 4));
    }

    public String getEmptyTableText() {
        return emptyTableText;
    }
}
