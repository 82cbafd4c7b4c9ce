/*
 * An immutable notice that carries only the unique id of the node whose labels changed; toString
 * shows that id for logging.
 */
package org.calnevan.wizard.common.labels;

/**
 * The labels of the node have changed.
 */
public class LabelsChangedEvent {

    private final Long uniqueId;

    public LabelsChangedEvent(final Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        return "LabelsChangedEvent[uniqueId=" + uniqueId + "]";
    }
}
