// Stands in for the protocol library's value of one port configuration key.
package org.calnevan.jbidibc.messages.port;

public class PortConfigValue<T extends Number> {

    private final T value;

    public PortConfigValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
