/*
 * Groups the node scripts of one category under its display text, a key and an enabled flag that
 * can be changed. withNodeScriptData returns this, so scripts can be added in a chain.
 */
package org.calnevan.wizard.nodescript.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An application category of a product with its node scripts.
 */
public class NodeScriptApplicationCategoryData {

    private final String applicationCategory;

    /**
     * The only mutable field; the text, the key and the list reference are fixed at construction.
     */
    private boolean enabled;

    /**
     * Within this class the key is read only by toString; there is no getter for it.
     */
    private final String categoryKey;

    /**
     * getNodeScriptData returns this list itself, so a caller that changes it changes the
     * category's scripts.
     */
    private final List<NodeScriptData> nodeScriptData = new ArrayList<>();

    /**
     * @param applicationCategory
     *            the text of the category in the user's language
     */
    public NodeScriptApplicationCategoryData(String applicationCategory, boolean enabled, String categoryKey) {
        this.applicationCategory = applicationCategory;
        this.enabled = enabled;
        this.categoryKey = categoryKey;
    }

    /**
     * Adds the script; null (a script whose file is missing) is not added.
     */
    public NodeScriptApplicationCategoryData withNodeScriptData(NodeScriptData data) {
        if (data != null) {
            nodeScriptData.add(data);
        }
        return this;
    }

    public List<NodeScriptData> getNodeScriptData() {
        return nodeScriptData;
    }

    public String getApplicationCategory() {
        return applicationCategory;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "NodeScriptApplicationCategoryData[" + categoryKey + ", " + applicationCategory + ", enabled=" + enabled
            + ", scripts=" + nodeScriptData.size() + "]";
    }
}
