// Stand-in for the commercial JIDE Grids SortableTable: a JTable over a SortableTableModel (a plain model is
// wrapped), with one renderer for every cell and rows whose height follows their content.
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SortableTable extends JTable {
    private static final long serialVersionUID = 1L;

    private boolean rowAutoResizes;

    private TableCellRenderer defaultCellRenderer;

    /**
     * The wrapped model keeps its order and nothing listens to header clicks, so this table never
     * sorts, unlike JIDE's, which sorts by a clicked column.
     */
    public SortableTable(TableModel model) {
        super(model instanceof SortableTableModel ? model : new SortableTableModel(model));
    }

    /**
     * Whether the user may drag the height of a row; the stand-in has no row dragging, the heights follow the content
     * (setRowAutoResizes).
     */
    public void setRowResizable(boolean rowResizable) {
    }

    /**
     * @param rowAutoResizes
     *            whether each row takes the height of its highest cell
     */
    public void setRowAutoResizes(boolean rowAutoResizes) {
        this.rowAutoResizes = rowAutoResizes;
        revalidate();
    }

    public void setDefaultCellRenderer(TableCellRenderer renderer) {
        this.defaultCellRenderer = renderer;
        repaint();
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        return defaultCellRenderer != null ? defaultCellRenderer : super.getCellRenderer(row, column);
    }

    @Override
    public void doLayout() {
        super.doLayout();
        if (rowAutoResizes) {
            for (int row = 0; row < getRowCount(); row++) {
                int height = getRowHeight();
                for (int column = 0; column < getColumnCount(); column++) {
                    Component cell = prepareRenderer(getCellRenderer(row, column), row, column);
                    cell.setSize(getColumnModel().getColumn(column).getWidth(), Integer.MAX_VALUE);
                    height = Math.max(height, cell.getPreferredSize().height + getRowMargin());
                }
                if (getRowHeight(row) != height) {
                    setRowHeight(row, height);
                }
            }
        }
    }
}
