// Stands in for the protocol library's context: named values handed along with a call.
package org.calnevan.jbidibc.messages.helpers;

public interface Context {

    void register(String key, Object value);

    /**
     * @return the value of the key or the default value if the key has no value of the type
     */
    <T> T get(String key, Class<T> type, T defaultValue);
}
