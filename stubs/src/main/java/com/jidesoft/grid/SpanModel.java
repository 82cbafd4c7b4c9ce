// Stand-in for the commercial JIDE Grids SpanModel: a table model whose cells may span several columns.
package com.jidesoft.grid;

public interface SpanModel {

    CellSpan getCellSpanAt(int rowIndex, int columnIndex);

    boolean isCellSpanOn();
}
