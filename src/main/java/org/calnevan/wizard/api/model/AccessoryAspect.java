/*
 * A plain mutable holder of an aspect's label, null until set; subclasses add what the aspect
 * does.
 */
package org.calnevan.wizard.api.model;

/**
 * An aspect of an accessory (e.g. straight or thrown of a turnout), with the label the user gave it.
 */
public class AccessoryAspect {

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
