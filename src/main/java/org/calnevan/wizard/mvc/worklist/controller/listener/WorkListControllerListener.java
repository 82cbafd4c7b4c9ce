/*
 * Callback interface whose single method receives one WorkItemModel to act on.
 */
package org.calnevan.wizard.mvc.worklist.controller.listener;

import org.calnevan.wizard.mvc.worklist.model.WorkItemModel;

public interface WorkListControllerListener {

    void applyAction(WorkItemModel workItemModel);

}
