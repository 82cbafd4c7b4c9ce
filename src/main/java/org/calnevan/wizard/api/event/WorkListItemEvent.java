/*
 * The defaults describe an item that is kept once per class and component, never replaces older
 * items, matches any other item of the same class and component, and is not protected by an
 * ignore.
 */
package org.calnevan.wizard.api.event;

/**
 * An item of the work list: something the user should do, about a component (e.g. a node).
 */
public interface WorkListItemEvent {

    /**
     * @return the component the item is about, compared with {@code equals}
     */
    Object getComponent();

    /**
     * @return the text the work list shows for the item
     */
    String getDescription();

    /**
     * @return {@code true} if one item of its class per component is enough
     */
    default boolean isDistinctItem() {
        return true;
    }

    /**
     * @return {@code true} if a new item replaces the items of its class and component already in the list
     */
    default boolean isRemoveDuplicates() {
        return false;
    }

    /**
     * @return {@code true} if the other item of the same class and component is the same item
     */
    default boolean compareAdditonalProperties(WorkListItemEvent other) {
        // Override this to tell apart items of one class and component by further fields; the
        // default treats all such items as one.
        return true;
    }

    /**
     * @return {@code true} if this item was ignored by the user and the other must not replace it
     */
    default boolean isIgnored(WorkListItemEvent other) {
        return false;
    }
}
