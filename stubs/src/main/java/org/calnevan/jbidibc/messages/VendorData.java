// Stands in for the protocol library's vendor data: a configuration variable (CV) of a node by name, as the node
// answers it.
package org.calnevan.jbidibc.messages;

public class VendorData {

    private final String name;

    private final String value;

    public VendorData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "VendorData[name=" + name + ", value=" + value + "]";
    }
}
