/*
 * A work-list item for one node, identified by its unique id; its text comes from the messages
 * bundle of its package, with the node name filled in.
 */
package org.calnevan.wizard.api.event;

import org.calnevan.wizard.api.locale.Resources;

/**
 * The node of a connection has default labels that were neither applied nor ignored.
 */
public class DefaultLabelsWorkListItemEvent implements WorkListItemEvent {

    private final String connectionId;

    private final Long uniqueId;

    private final String nodeName;

    public DefaultLabelsWorkListItemEvent(String connectionId, Long uniqueId, String nodeName) {
        this.connectionId = connectionId;
        this.uniqueId = uniqueId;
        this.nodeName = nodeName;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    @Override
    public Object getComponent() {
        // The unique id alone is the component, so the connection id plays no part when items are
        // matched.
        return uniqueId;
    }

    @Override
    public String getDescription() {
        // The node name fills the first placeholder of the text stored under
        // DefaultLabelsWorkListItemEvent.description.
        return Resources.getString(DefaultLabelsWorkListItemEvent.class, "description", nodeName);
    }

    @Override
    public String toString() {
        return "DefaultLabelsWorkListItemEvent[connectionId=" + connectionId + ", uniqueId=" + uniqueId + "]";
    }
}
