// Stands in for the protocol library's context: named values handed along with a call.
package org.calnevan.jbidibc.messages.helpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultContext implements Context {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public void register(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
