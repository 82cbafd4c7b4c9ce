// Stand-in for the commercial JIDE Grids TreeTableModel: a table model over root rows whose table rows are the
// rows shown, i.e. each root row followed by the children of the expanded rows. Subclasses give the columns.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class TreeTableModel<T extends Row> extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    private final List<T> rootRows = new ArrayList<>();

    private final List<Row> shownRows = new ArrayList<>();

    public TreeTableModel() {
    }

    public void addRow(T row) {
        rootRows.add(row);
        if (row instanceof DefaultExpandableRow) {
            ((DefaultExpandableRow) row).setTreeTableModel(this);
        }
        refresh();
    }

    /**
     * @return the rows shown, in table order
     */
    @SuppressWarnings("unchecked")
    public List<T> getRows() {
        return (List<T>) (List<?>) shownRows;
    }

    public Row getRowAt(int rowIndex) {
        return rowIndex >= 0 && rowIndex < shownRows.size() ? shownRows.get(rowIndex) : null;
    }

    @Override
    public int getRowCount() {
        return shownRows.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return shownRows.get(rowIndex).getValueAt(columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        shownRows.get(rowIndex).setValueAt(value, columnIndex);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    void refresh() {
        shownRows.clear();
        rootRows.forEach(this::addShown);
        fireTableDataChanged();
    }

    private void addShown(Row row) {
        shownRows.add(row);
        if (row instanceof DefaultExpandableRow && ((DefaultExpandableRow) row).isExpanded()) {
            ((DefaultExpandableRow) row).getChildren().forEach(this::addShown);
        }
    }
}
