// Stand-in for the commercial JIDE Grids CellRendererManager: renderers registered per cell class and editor
// context, looked up by TreeTable.
package com.jidesoft.grid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableCellRenderer;

public final class CellRendererManager {

    private static final Map<List<Object>, TableCellRenderer> RENDERERS = new HashMap<>();

    private CellRendererManager() {
    }

    public static void registerRenderer(Class<?> clazz, TableCellRenderer renderer, EditorContext context) {
        RENDERERS.put(key(clazz, context), renderer);
    }

    public static void registerRenderer(Class<?> clazz, TableCellRenderer renderer) {
        registerRenderer(clazz, renderer, null);
    }

    /**
     * @return the renderer registered for the class and context, or null
     */
    public static TableCellRenderer getRenderer(Class<?> clazz, EditorContext context) {
        // Exact class and context only; JIDE's manager also falls back to the default context and
        // to superclasses.
        return RENDERERS.get(key(clazz, context));
    }

    private static List<Object> key(Class<?> clazz, EditorContext context) {
        return Arrays.asList(clazz, context);
    }
}
