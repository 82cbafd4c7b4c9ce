// Stands in for JIDE Grids' SortableTableModel (commercial): a table model over another one whose rows it can show
// in another order. This stand-in keeps the order of the wrapped model, so a row is the same row there.
package com.jidesoft.grid;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * isCellEditable and setValueAt are not passed on, so AbstractTableModel keeps every cell
 * read-only and drops edits here; JIDE's model forwards both to the wrapped one.
 */
public class SortableTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    private final TableModel actualModel;

    public SortableTableModel(TableModel actualModel) {
        this.actualModel = actualModel;
        actualModel.addTableModelListener(event -> fireTableChanged(
            new TableModelEvent(this, event.getFirstRow(), event.getLastRow(), event.getColumn(), event.getType())));
    }

    /**
     * @return the row of the wrapped model that the row shows
     */
    public int getActualRowAt(int row) {
        return row;
    }

    @Override
    public int getRowCount() {
        return actualModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return actualModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return actualModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return actualModel.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return actualModel.getValueAt(getActualRowAt(row), column);
    }
}
