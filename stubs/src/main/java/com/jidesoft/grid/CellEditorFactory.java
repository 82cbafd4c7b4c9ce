// Stand-in for the commercial JIDE Grids CellEditorFactory: makes a new cell editor each time one is needed.
package com.jidesoft.grid;

import javax.swing.table.TableCellEditor;

@FunctionalInterface
public interface CellEditorFactory {

    TableCellEditor create();
}
