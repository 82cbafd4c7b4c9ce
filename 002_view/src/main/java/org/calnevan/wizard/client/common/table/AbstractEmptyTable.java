package org.calnevan.wizard.client.common.table;

import javax.swing.table.TableModel;

import com.jidesoft.grid.SortableTable;

/**
 * A sortable table with the text to show while it has no rows.
 */
public abstract class AbstractEmptyTable extends SortableTable {
    private static final long serialVersionUID = 1L;

    private final String emptyTableText;

    protected AbstractEmptyTable(TableModel model, String emptyTableText) {
        super(model);
        this.emptyTableText = emptyTableText;
    }

    public String getEmptyTableText() {
        return emptyTableText;
    }

    /**
     * Sets the row height to the height of a line of the table's font and some space.
     */
    public void adjustRowHeight() {
        setRowHeight(getFontMetrics(getFont()).getHeight() + 6);
    }
}
