// Stand-in for the commercial JIDE Grids RolloverTableUtils: cells whose renderer is also their editor (e.g. buttons)
// react to the mouse: the cell under the mouse is edited, so its components roll over and take clicks.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public final class RolloverTableUtils {

    private RolloverTableUtils() {
    }

    public static void install(JTable table) {
        table.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int column = table.columnAtPoint(e.getPoint());
                if (row == table.getEditingRow() && column == table.getEditingColumn()) {
                    return;
                }
                if (table.isEditing() && isRolloverCell(table, table.getEditingRow(), table.getEditingColumn())) {
                    table.getCellEditor().cancelCellEditing();
                }
                if (row >= 0 && column >= 0 && !table.isEditing() && table.isCellEditable(row, column)
                    && isRolloverCell(table, row, column)) {
                    table.editCellAt(row, column);
                }
            }
        });
    }

    private static boolean isRolloverCell(JTable table, int row, int column) {
        return table.getCellRenderer(row, column) instanceof TableCellEditor;
    }
}
