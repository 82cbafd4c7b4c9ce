// Stand-in for the commercial JIDE Grids HeaderStyleModel: a table model that gives a CellStyle per header cell.
package com.jidesoft.grid;

public interface HeaderStyleModel {

    CellStyle getHeaderStyleAt(int rowIndex, int columnIndex);

    boolean isHeaderStyleOn();
}
