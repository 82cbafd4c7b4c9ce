package org.calnevan.wizard.mvc.worklist.model;

import com.jgoodies.binding.beans.Model;
import com.jgoodies.common.collect.ArrayListModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calnevan.wizard.api.event.WorkListItemEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bindable list of pending work items. getWorkItemListModel exposes the mutable list, and
 * getWorkItems returns a read-only view of it.
 */
public class WorkItemListModel extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkItemListModel.class);

    private static final long serialVersionUID = 1L;

    private ArrayListModel<WorkItemModel> workItemList = new ArrayListModel<>();

    public ArrayListModel<WorkItemModel> getWorkItemListModel() {
        return workItemList;
    }

    public List<WorkItemModel> getWorkItems() {
        // This is a view, not a copy, so it reflects later adds and removes.
        return Collections.unmodifiableList(workItemList);
    }

    /**
     * @param item the item to check
     * @return {@code true} if the item already exists in list (items having the same component and the same class)
     */
    public boolean contains(final WorkListItemEvent item) {
        long count = 0;

        // Distinct items match on component and exact event class only; subclasses do not match.
        // Otherwise the additional properties must also compare equal. The components of stored
        // events must be non-null for equals.
        if (item.isDistinctItem()) {
            count =
                workItemList
                    .stream()
                    .filter(
                        wi -> wi.getWorkListItemEvent().getComponent().equals(item.getComponent())
                            && wi.getWorkListItemEvent().getClass() == item.getClass()).count();
        }
        else {
            count =
                workItemList
                    .stream()
                    .filter(
                        wi -> wi.getWorkListItemEvent().getComponent().equals(item.getComponent())
                            && wi.getWorkListItemEvent().getClass() == item.getClass()
                            && item.compareAdditonalProperties(wi.getWorkListItemEvent())).count();
        }

        return count > 0;
    }

    /**
     * Add the work item if not already available in the list.
     * 
     * @param item the item
     * @return {@code true} if the item was successfully added, {@code false} if an item with same type and uniqueId
     *         is already in the worklist
     */
    public boolean addWorkListItem(final WorkListItemEvent item) {

        boolean added = false;
        if (contains(item) == false) {
            LOGGER.info("The new item is not in the work item list.");

            WorkItemModel workItemModel = new WorkItemModel(item);
            addWorkListItem(workItemModel);
            added = true;
        }
        else {
            // duplicates are removed
            if (item.isRemoveDuplicates()) {
                // Matching here uses the component and the event class, as contains() does. contains()
                // was true, so at least one item is collected.
                List<WorkItemModel> models = new ArrayList<>(workItemList);
                List<WorkItemModel> toRemove = new ArrayList<>();
                for (WorkItemModel workItemModel : models) {
                    if (workItemModel.getWorkListItemEvent().getComponent().equals(item.getComponent())
                        && workItemModel.getWorkListItemEvent().getClass() == item.getClass()) {
                        LOGGER.info("Prepare remove duplicate: {}", workItemModel);

                        toRemove.add(workItemModel);
                    }
                }

                boolean keepItem = false;
                // With several items of the component and class, all are removed and the new item is added.
                if (toRemove.size() > 1) {
                    // remove duplicates first
                    for (WorkItemModel workItemModel : toRemove) {
                        removeWorkListItem(workItemModel);
                    }
                }
                else if (toRemove.size() == 1) {
                    WorkItemModel workItemModel = toRemove.get(0);

                    // check if existing work item is in state 'ignore' and don't replace the item
                    if (workItemModel.getWorkListItemEvent().isIgnored(item)) {
                        keepItem = true;
                        LOGGER.info("Keep the existing workItem with state 'ignore'.");
                    }
                    else {
                        // remove the item
                        removeWorkListItem(workItemModel);
                    }
                }

                if (keepItem == false) {
                    // add the requested item
                    WorkItemModel workItemModel = new WorkItemModel(item);
                    addWorkListItem(workItemModel);
                }

                // true only when the new item was added in place of the removed ones.
                added = !keepItem;
            }
            else {
                // Without removeDuplicates, the existing item stays and false is returned.
                LOGGER.info("Skip adding duplicate item: {}", item);
            }
        }
        return added;
    }

    public void addWorkListItem(final WorkItemModel workItemModel) {
        workItemList.add(workItemModel);
    }

    public void removeWorkListItem(final WorkItemModel workItemModel) {
        workItemList.remove(workItemModel);
    }

    /**
     * Each item goes through the duplicate rules of addWorkListItem; the per-item results are
     * dropped.
     */
    public void addWorkListItems(final List<WorkListItemEvent> items) {
        for (WorkListItemEvent item : items) {
            addWorkListItem(item);
        }
    }

    public void clear() {
        workItemList.clear();
    }
}
