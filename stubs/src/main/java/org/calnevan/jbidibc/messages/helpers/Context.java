// Stands in for the protocol library's context: named values handed to a job or dialog.
package org.calnevan.jbidibc.messages.helpers;

public interface Context {

    /**
     * @return the value of the key, or the default value if the key has no value
     */
    <T> T get(String key, Class<T> type, T defaultValue);
}
