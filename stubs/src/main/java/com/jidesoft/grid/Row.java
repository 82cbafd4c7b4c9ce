// Stand-in for the row type of the commercial JIDE Grids tree tables: a row gives and takes the value of a column.
package com.jidesoft.grid;

public interface Row {

    Object getValueAt(int columnIndex);

    void setValueAt(Object value, int columnIndex);
}
