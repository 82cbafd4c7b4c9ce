// Stands in for the protocol library's configuration variable (CV) of a node: name and value.
package org.calnevan.jbidibc.core.node;

public class ConfigurationVariable {

    private final String name;

    private final String value;

    /**
     * @param value
     *            the value to write, {@code null} to read the CV
     */
    public ConfigurationVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return {@code true} if the CV has no value, e.g. an answer without value
     */
    public boolean isInvalid() {
        return value == null;
    }

    @Override
    public String toString() {
        return "ConfigurationVariable[name=" + name + ", value=" + value + "]";
    }
}
