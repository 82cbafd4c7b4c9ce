// Stand-in for the commercial JIDE Grids CellStyleTableHeader: the header of a table, which tells the model column
// at a point.
package com.jidesoft.grid;

import java.awt.Point;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class CellStyleTableHeader extends JTableHeader {
    private static final long serialVersionUID = 1L;

    public CellStyleTableHeader(JTable table) {
        super(table.getColumnModel());
        setTable(table);
    }

    /**
     * @return the model index of the column at the point, or -1
     */
    public int originalColumnAtPoint(Point point) {
        int column = columnAtPoint(point);
        return column < 0 ? -1 : getTable().convertColumnIndexToModel(column);
    }
}
