// Stand-in for the commercial JIDE Grids TableModelWrapper: a table model shown over another (actual) model, whose
// rows it maps to the rows of the actual model.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper extends TableModel {

    TableModel getActualModel();

    /**
     * @return the row of the actual model that the row of this model shows
     */
    int getActualRowAt(int rowIndex);
}
