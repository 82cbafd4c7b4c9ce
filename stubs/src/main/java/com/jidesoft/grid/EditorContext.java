// Stand-in for the commercial JIDE Grids EditorContext: a named context under which renderers are registered.
package com.jidesoft.grid;

/**
 * There is no equals here, so two contexts of one name are different keys to the managers; JIDE's
 * contexts compare by name.
 */
public class EditorContext {

    private final String name;

    public EditorContext(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
