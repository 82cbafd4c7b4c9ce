package org.calnevan.wizard.api.model;

/**
 * An accessory of a node, e.g. a turnout or a signal, known by its number on the node.
 */
public class Accessory {

    private final Integer id;

    public Accessory(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Accessory[id=" + id + "]";
    }
}
