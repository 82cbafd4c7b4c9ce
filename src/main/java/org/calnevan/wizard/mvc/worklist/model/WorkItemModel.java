/*
 * Wraps one work-list event so that a JList can show it; toString supplies the event's
 * description, which the default list renderer displays.
 */
package org.calnevan.wizard.mvc.worklist.model;

import org.calnevan.wizard.api.event.WorkListItemEvent;

/**
 * An entry of the work list, holding its event.
 */
public class WorkItemModel {

    private final WorkListItemEvent workListItemEvent;

    public WorkItemModel(final WorkListItemEvent workListItemEvent) {
        this.workListItemEvent = workListItemEvent;
    }

    public WorkListItemEvent getWorkListItemEvent() {
        return workListItemEvent;
    }

    @Override
    public String toString() {
        return workListItemEvent.getDescription();
    }
}
