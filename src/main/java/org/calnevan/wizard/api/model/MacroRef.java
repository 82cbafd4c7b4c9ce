/*
 * Wraps the nullable number of the macro an aspect runs; null means no macro, which is distinct
 * from macro 0.
 */
package org.calnevan.wizard.api.model;

/**
 * The reference of an accessory aspect to the macro of the node that the aspect runs.
 */
public class MacroRef {

    private final Integer id;

    public MacroRef(Integer id) {
        this.id = id;
    }

    /**
     * @return the number of the macro, or {@code null} if the aspect runs none
     */
    public Integer getId() {
        return id;
    }
}
