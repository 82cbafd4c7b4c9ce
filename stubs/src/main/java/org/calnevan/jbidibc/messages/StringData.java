// Stands in for the protocol library's StringData: a stored string of a node with its namespace and index.
package org.calnevan.jbidibc.messages;

public class StringData {

    private int namespace;

    private int index;

    private String value;

    public int getNamespace() {
        return namespace;
    }

    public void setNamespace(int namespace) {
        this.namespace = namespace;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
