// Stands in for the protocol library's Feature: a numbered setting of a node with its value.
package org.calnevan.jbidibc.messages;

public class Feature {

    private final int type;

    private final int value;

    public Feature(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Feature[type=" + type + ", value=" + value + "]";
    }
}
