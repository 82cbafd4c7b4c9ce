/*
 * Collects work list item events in a linked list in insertion order, keeping duplicates.
 */
package org.calnevan.wizard.mvc.worklist.model;

import java.util.LinkedList;
import java.util.List;

import org.calnevan.wizard.api.event.WorkListItemEvent;

public class WorkItems {

    /**
     * Public and mutable, so callers can also change it directly without add.
     */
    public List<WorkListItemEvent> workListItems = new LinkedList<>();

    public void add(WorkListItemEvent itemEvent) {
        workListItems.add(itemEvent);
    }

}
