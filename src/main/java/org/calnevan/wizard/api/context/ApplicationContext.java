/*
 * A thread-safe key-value store for shared objects: register puts or removes a value, and get
 * reads it and casts it to the asked type.
 */
package org.calnevan.wizard.api.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The objects the steps of a task (e.g. the pages of a wizard) share, by key.
 */
public class ApplicationContext {

    protected final Map<String, Object> registry = new ConcurrentHashMap<>();

    /**
     * Registers the value under the key; a null value unregisters the key.
     */
    public void register(String key, Object value) {
        // ConcurrentHashMap rejects null values, so a null value has to become a removal instead
        // of a put.
        if (value == null) {
            registry.remove(key);
        }
        else {
            registry.put(key, value);
        }
    }

    public void unregister(String key) {
        registry.remove(key);
    }

    /**
     * @return the value of the key, or null
     * @throws ClassCastException
     *             if the value is not of the type
     */
    public <T> T get(String key, Class<T> type) {
        // Class.cast passes null through, so a missing key gives null rather than an exception.
        return type.cast(registry.get(key));
    }
}
