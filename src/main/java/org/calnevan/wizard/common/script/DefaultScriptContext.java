/*
 * A key-value store shared by the commands of a script run, built on the inherited registry. Typed
 * reads fall back to a default, and errors collect in a synchronized list created on first use.
 */
package org.calnevan.wizard.common.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.wizard.api.context.ApplicationContext;

/**
 * The objects a script run shares between its commands, by key. The errors of a run are kept under
 * {@link #KEY_SCRIPT_ERRORS}.
 */
public class DefaultScriptContext extends ApplicationContext implements Context {

    public static final String KEY_SCRIPT_ERRORS = "scriptErrors";

    @Override
    public <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = registry.get(key);
        // isInstance is false both for null and for a value of another type, so each case returns
        // the default instead of throwing ClassCastException.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    /**
     * Adds an error of the current run.
     */
    @SuppressWarnings("unchecked")
    public void addScriptError(String error) {
        ((List<String>) registry.computeIfAbsent(KEY_SCRIPT_ERRORS, key -> Collections.synchronizedList(new ArrayList<>())))
            .add(error);
    }

    /**
     * @return the errors of the current run, empty if there are none
     */
    @SuppressWarnings("unchecked")
    public List<String> getScriptErrors() {
        // A null result becomes an empty, unmodifiable list, so callers can test isEmpty without a
        // null check.
        List<String> errors = get(KEY_SCRIPT_ERRORS, List.class);
        return errors != null ? errors : Collections.emptyList();
    }

    @Override
    public String toString() {
        return "DefaultScriptContext" + registry.keySet();
    }
}
