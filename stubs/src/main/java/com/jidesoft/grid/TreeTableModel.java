// Stand-in for the commercial JIDE Grids TreeTableModel: a table model over root rows whose table rows are the
// rows shown, i.e. each root row followed by the children of the expanded rows. Subclasses give the columns. Rows are
// added as roots or as children (at the end or at an index) of a row.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class TreeTableModel<T extends Row> extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    private final List<T> rootRows;

    private final List<Row> shownRows = new ArrayList<>();

    public TreeTableModel() {
        this(new ArrayList<>());
    }

    /**
     * @param rootRows
     *            the list that holds the root rows; changed by {@link #addRow(Row)}
     */
    public TreeTableModel(List<T> rootRows) {
        this.rootRows = rootRows;
    }

    public void addRow(T row) {
        rootRows.add(row);
        if (row instanceof DefaultExpandableRow) {
            ((DefaultExpandableRow) row).setTreeTableModel(this);
        }
        refresh();
    }

    public void addRow(DefaultExpandableRow parent, Row child) {
        parent.addChild(child);
    }

    public void addRow(DefaultExpandableRow parent, int index, Row child) {
        parent.addChild(index, child);
    }

    /**
     * @return the table row of the row, -1 if it is not shown
     */
    public int getRowIndex(Row row) {
        return shownRows.indexOf(row);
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

    /**
     * Tells the table that a value of the row has changed.
     */
    void rowUpdated(Row row) {
        int rowIndex = getRowIndex(row);
        if (rowIndex >= 0) {
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    protected void refresh() {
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
