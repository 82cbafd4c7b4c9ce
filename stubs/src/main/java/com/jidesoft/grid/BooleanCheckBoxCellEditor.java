// Stand-in for the commercial JIDE Grids BooleanCheckBoxCellEditor: only its editor context, under which the
// table keeps its own check box for Boolean cells.
package com.jidesoft.grid;

/**
 * Holds only the context here, behind a private constructor; JIDE's BooleanCheckBoxCellEditor is
 * itself a cell editor.
 */
public final class BooleanCheckBoxCellEditor {

    public static final EditorContext CONTEXT = new EditorContext("BooleanCheckBoxCellEditor");

    private BooleanCheckBoxCellEditor() {
    }
}
