/*
 * Adds to the label an aspect number and an optional macro reference, both fixed at construction,
 * plus a flag that marks the aspect as belonging to an immutable accessory and can be set later.
 */
package org.calnevan.wizard.api.model;

/**
 * An aspect of an accessory that runs a macro of the node; an aspect of an immutable accessory runs none and cannot
 * be changed.
 */
public class AccessoryAspectMacro extends AccessoryAspect {

    private final int index;

    private final MacroRef macroRef;

    private boolean immutableAccessory;

    /**
     * @param index
     *            the number of the aspect
     * @param macroRef
     *            the macro the aspect runs, or {@code null}
     */
    public AccessoryAspectMacro(int index, MacroRef macroRef) {
        this.index = index;
        this.macroRef = macroRef;
    }

    public void setImmutableAccessory(boolean immutableAccessory) {
        this.immutableAccessory = immutableAccessory;
    }
}
