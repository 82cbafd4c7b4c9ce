package org.calnevan.wizard.mvc.worklist.controller.actions;

import com.vlsolutions.swing.docking.DockingDesktop;

import org.calnevan.wizard.api.event.WorkListItemEvent;
import org.calnevan.wizard.client.common.exception.UserActionAbortedException;

/**
 * Implementations report that an item was not handled by throwing UserActionAbortedException, not
 * through a return value.
 */
@FunctionalInterface
public interface WorkListAction<T extends WorkListItemEvent> {

    /**
     * Apply the action on the event.
     * 
     * @param desktop the desktop
     * @param event the event
     * @throws UserActionAbortedException when the action was not performed
     */
    void apply(final DockingDesktop desktop, T event) throws UserActionAbortedException;
}
