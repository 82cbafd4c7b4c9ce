// Stand-in for the commercial JIDE Grids TableModelWrapperUtils: finds the model and row under the wrappers of a
// table model.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public final class TableModelWrapperUtils {

    private TableModelWrapperUtils() {
    }

    /**
     * @return the first model of the class, the model itself or one under its wrappers, or null
     */
    public static TableModel getActualTableModel(TableModel model, Class<?> modelClass) {
        while (model != null && !modelClass.isInstance(model)) {
            model = model instanceof TableModelWrapper ? ((TableModelWrapper) model).getActualModel() : null;
        }
        return model;
    }

    /**
     * @return the row of the innermost model that the row of the model shows
     */
    public static int getActualRowAt(TableModel model, int rowIndex) {
        while (model instanceof TableModelWrapper && rowIndex >= 0) {
            rowIndex = ((TableModelWrapper) model).getActualRowAt(rowIndex);
            model = ((TableModelWrapper) model).getActualModel();
        }
        return rowIndex;
    }
}
