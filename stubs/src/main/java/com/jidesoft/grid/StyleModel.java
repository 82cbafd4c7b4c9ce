// Stand-in for the commercial JIDE Grids StyleModel: a table model that gives a CellStyle per cell.
package com.jidesoft.grid;

public interface StyleModel {

    CellStyle getCellStyleAt(int rowIndex, int columnIndex);

    boolean isCellStyleOn();
}
