/*
 * Base of the typed ports. It holds a port number, a status of type T and an insertion-ordered map
 * of configuration values. Each subclass fixes T and the port type, and offers a static clonePort
 * that passes a fresh instance of itself to the protected clonePort here.
 */
package org.calnevan.wizard.model.ports;

import java.util.LinkedHashMap;
import java.util.Map;

import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.port.PortConfigValue;

/**
 * A port of a node: its number and the status it has.
 *
 * @param <T>
 *            the type of the status
 */
public abstract class Port<T> {

    private int id;

    private T status;

    /**
     * Final, and the getter returns this live map, so callers change the port's configuration in
     * place; LinkedHashMap keeps keys in the order they were first put, and copies keep that order
     * too.
     */
    private final Map<Byte, PortConfigValue<?>> portConfigX = new LinkedHashMap<>();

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

    /**
     * @return the configuration values of the port by key
     */
    public Map<Byte, PortConfigValue<?>> getPortConfigX() {
        return portConfigX;
    }

    /**
     * @return the port with the number, status and configuration of the source port
     */
    protected static <P extends Port<T>, T> P clonePort(P source, P port) {
        port.setId(source.getId());
        port.setStatus(source.getStatus());
        // putAll adds the entries to the target's existing ones, which is all of them for a fresh
        // target; the PortConfigValue objects and the status object are shared with the source,
        // not duplicated.
        port.getPortConfigX().putAll(source.getPortConfigX());
        return port;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", status=" + status + "]";
    }
}
