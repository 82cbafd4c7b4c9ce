package org.calnevan.wizard.model.ports;

import org.calnevan.jbidibc.messages.enums.LcOutputType;

/**
 * A port of a node: its number and the status it has.
 *
 * @param <T>
 *            the type of the status
 */
public abstract class Port<T> {

    private int id;

    private T status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public T getStatus() {
        return status;
    }

    public void setStatus(T status) {
        this.status = status;
    }

    public abstract LcOutputType getPortType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", status=" + status + "]";
    }
}
