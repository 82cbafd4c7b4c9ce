// Stand-in for the commercial JIDE Grids SortableTreeTableModel: shows the rows of a tree table model sorted by the
// values of one column, each row among its siblings, the children staying below their parent.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SortableTreeTableModel extends AbstractTableModel implements TableModelWrapper {
    private static final long serialVersionUID = 1L;

    private final TreeTableModel<?> actualModel;

    private int[] rowOrder = new int[0];

    private int sortColumn = -1;

    private boolean ascending = true;

    public SortableTreeTableModel(TreeTableModel<?> actualModel) {
        this.actualModel = actualModel;
        actualModel.addTableModelListener(this::actualModelChanged);
        sort();
    }

    @Override
    public TableModel getActualModel() {
        return actualModel;
    }

    @Override
    public int getActualRowAt(int rowIndex) {
        return rowIndex >= 0 && rowIndex < rowOrder.length ? rowOrder[rowIndex] : -1;
    }

    public Row getRowAt(int rowIndex) {
        return actualModel.getRowAt(getActualRowAt(rowIndex));
    }

    /**
     * Sorts by the column: ascending, on a second call descending, on a third call not at all.
     */
    public void sortColumn(int column) {
        if (column != sortColumn) {
            sortColumn = column;
            ascending = true;
        }
        else if (ascending) {
            ascending = false;
        }
        else {
            sortColumn = -1;
        }
        sort();
        fireTableDataChanged();
    }

    private void actualModelChanged(TableModelEvent e) {
        if (sortColumn < 0 && e.getType() == TableModelEvent.UPDATE && e.getLastRow() < rowOrder.length) {
            fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn()));
            return;
        }
        sort();
        fireTableDataChanged();
    }

    private void sort() {
        rowOrder = sortSiblings(0, actualModel.getRowCount()).stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * @return the rows from..to-1 of the actual model, the rows of the lowest level sorted, each followed by its
     *         sorted descendants
     */
    private List<Integer> sortSiblings(int from, int to) {
        List<List<Integer>> siblings = new ArrayList<>();
        int rowIndex = from;
        while (rowIndex < to) {
            int end = rowIndex + 1;
            while (end < to && getLevel(end) > getLevel(rowIndex)) {
                end++;
            }
            List<Integer> sibling = new ArrayList<>();
            sibling.add(rowIndex);
            sibling.addAll(sortSiblings(rowIndex + 1, end));
            siblings.add(sibling);
            rowIndex = end;
        }
        if (sortColumn >= 0) {
            Comparator<List<Integer>> comparator =
                Comparator.comparing(sibling -> actualModel.getValueAt(sibling.get(0), sortColumn), this::compare);
            siblings.sort(ascending ? comparator : comparator.reversed());
        }
        List<Integer> rows = new ArrayList<>();
        siblings.forEach(rows::addAll);
        return rows;
    }

    private int getLevel(int rowIndex) {
        Row row = actualModel.getRowAt(rowIndex);
        return row instanceof DefaultExpandableRow ? ((DefaultExpandableRow) row).getLevel() : 0;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private int compare(Object value, Object other) {
        if (value == null || other == null) {
            return value == null ? (other == null ? 0 : 1) : -1;
        }
        if (value instanceof Comparable && value.getClass().equals(other.getClass())) {
            return ((Comparable) value).compareTo(other);
        }
        return value.toString().compareTo(other.toString());
    }

    @Override
    public int getRowCount() {
        return rowOrder.length;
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
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return actualModel.isCellEditable(getActualRowAt(rowIndex), columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return actualModel.getValueAt(getActualRowAt(rowIndex), columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        actualModel.setValueAt(value, getActualRowAt(rowIndex), columnIndex);
    }
}
