/*
 * Holds one namespace's stored strings and their limits as a bindable bean. Each setter replaces
 * its value and fires a property change under the matching StoredStrings name, so listeners
 * receive both the old and new values. The namespace is fixed at construction, and the map is
 * owned internally.
 */
package org.calnevan.wizard.model.stringdata;

import com.jgoodies.binding.beans.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StoredStringsImpl extends Model implements StoredStrings {
    private static final long serialVersionUID = 1L;

    private final int namespace;

    private int maxItems;

    private int maxLength;

    private final Map<Integer, String> storedStrings = new HashMap<Integer, String>();

    public StoredStringsImpl(int namespace) {
        this.namespace = namespace;
    }

    @Override
    public int getNamespace() {
        return namespace;
    }

    @Override
    public int getMaxItems() {
        return maxItems;
    }

    @Override
    public void setMaxItems(int maxItems) {
        int oldValue = this.maxItems;
        this.maxItems = maxItems;
        // Equal old and new values produce no event, so setting the same limit twice notifies only
        // once.
        firePropertyChange(PROPERTY_MAX_ITEMS, oldValue, this.maxItems);
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public void setMaxLength(int maxLength) {
        int oldValue = this.maxLength;
        this.maxLength = maxLength;
        firePropertyChange(PROPERTY_MAX_LENGTH, oldValue, this.maxLength);
    }

    @Override
    public Map<Integer, String> getStoredStrings() {
        // The view is backed by the internal map, so callers see later changes but cannot edit it
        // directly.
        return Collections.unmodifiableMap(storedStrings);
    }

    @Override
    public void setStoredStrings(Map<Integer, String> storedStrings) {
        // snapshot the old content, a live view would equal the new value and suppress the event
        Map<Integer, String> oldValue = new HashMap<Integer, String>(this.storedStrings);
        // copied before the clear, the argument may be a view of this map (the getter's or an event's value)
        Map<Integer, String> newValue = storedStrings != null ? new HashMap<Integer, String>(storedStrings) : null;
        this.storedStrings.clear();
        if (newValue != null) {
            this.storedStrings.putAll(newValue);
        }
        // The new value is the internal map itself, and a null argument leaves it empty rather
        // than null.
        firePropertyChange(PROPERTY_STOREDSTRINGS, oldValue, this.storedStrings);
    }
}
