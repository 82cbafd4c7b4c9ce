package org.calnevan.wizard.api.model;

/**
 * An accessory of a node (e.g. a turnout or a signal), with the label the user gave it.
 */
public class Accessory {

    private final Integer id;

    private String label;

    public Accessory(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
