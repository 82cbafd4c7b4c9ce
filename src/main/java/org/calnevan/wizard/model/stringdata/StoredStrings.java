/*
 * Declares a namespace-bound store of integer-keyed strings with item-count and length limits. It
 * also names the properties that listeners use to follow changes to these values.
 */
package org.calnevan.wizard.model.stringdata;

import java.util.Map;

public interface StoredStrings {
    public final static String PROPERTY_STOREDSTRINGS = "storedStrings";

    public final static String PROPERTY_NAMESPACE = "namespace";

    public final static String PROPERTY_MAX_ITEMS = "maxItems";

    public final static String PROPERTY_MAX_LENGTH = "maxLength";

    int getNamespace();

    int getMaxItems();

    void setMaxItems(int maxItems);

    int getMaxLength();

    void setMaxLength(int maxLength);

    /**
     * Keys are integers mapped to their stored text.
     */
    Map<Integer, String> getStoredStrings();

    void setStoredStrings(Map<Integer, String> storedStrings);
}
