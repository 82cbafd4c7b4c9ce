// Stand-in for the commercial JIDE Grids SortableTableModel: a view of a table model whose rows can be ordered
// apart from the model; getActualRowAt maps a row of the view to the row of the model. The stand-in has no
// sorting, so the view keeps the order of the model. Changes of the model are passed on.
package com.jidesoft.grid;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SortableTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    private final TableModel model;

    public SortableTableModel(TableModel model) {
        this.model = model;
        model.addTableModelListener(e -> fireTableChanged(
            new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType())));
    }

    /**
     * @return the row of the model shown in the row of the view, -1 for -1
     */
    public int getActualRowAt(int row) {
        return row;
    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(getActualRowAt(row), column);
    }
}
