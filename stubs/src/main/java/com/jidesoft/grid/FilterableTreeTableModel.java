// Stand-in for the commercial JIDE Grids FilterableTreeTableModel, the wrapper that filters the rows of a tree table:
// only its type; no table filters its rows, so none is made.
package com.jidesoft.grid;

import javax.swing.table.AbstractTableModel;

public abstract class FilterableTreeTableModel extends AbstractTableModel implements TableModelWrapper {
    private static final long serialVersionUID = 1L;
}
