// Stand-in for the commercial JIDE Grids CellEditorManager: cell editor factories registered per cell class and
// editor context, looked up by TreeTable.
package com.jidesoft.grid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableCellEditor;

public final class CellEditorManager {

    private static final Map<List<Object>, CellEditorFactory> FACTORIES = new HashMap<>();

    private CellEditorManager() {
    }

    public static void registerEditor(Class<?> clazz, CellEditorFactory factory, EditorContext context) {
        FACTORIES.put(Arrays.asList(clazz, context), factory);
    }

    public static void registerEditor(Class<?> clazz, CellEditorFactory factory) {
        registerEditor(clazz, factory, null);
    }

    /**
     * @return a new editor of the factory registered for the class and context, or null
     */
    public static TableCellEditor getEditor(Class<?> clazz, EditorContext context) {
        // Only the exact class and context match here, a null context included; JIDE's manager
        // also falls back to the default context and to superclasses.
        CellEditorFactory factory = FACTORIES.get(Arrays.asList(clazz, context));
        return factory != null ? factory.create() : null;
    }
}
