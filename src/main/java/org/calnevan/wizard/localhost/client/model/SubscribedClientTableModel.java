/*
 * Keeps one row per guest node address and merges message class bits into it. Adding ORs bits into
 * an existing row or appends a new row. Removing clears bits and drops the row once none remain.
 * Rows are matched by array content, and the backing ArrayListModel fires list events that a table
 * adapter can follow.
 */
package org.calnevan.wizard.localhost.client.model;

import com.jgoodies.common.collect.ArrayListModel;

import java.util.Arrays;

import javax.swing.ListModel;

/**
 * The subscribed guest nodes, one row per node address with the bits of the message classes it subscribed to. Change
 * it on the Swing thread only.
 */
public class SubscribedClientTableModel {

    /**
     * ArrayListModel sends interval events on add and remove, but not when a stored element
     * changes; the explicit fireContentsChanged calls cover that case.
     */
    private final ArrayListModel<SubscribedClientModel> subscribers = new ArrayListModel<>();

    public ListModel<SubscribedClientModel> getSubscriberListModel() {
        return subscribers;
    }

    /**
     * Adds the message classes to the row of the node, or a row for the node.
     */
    public void addSubscribedClient(byte[] nodeAddress, Long uniqueId, Integer messageClasses) {
        // Example: a row with classes 0b0101 that gets 0b0010 becomes 0b0111, and a null mask adds
        // nothing. The unique id of an existing row keeps its first value.
        int index = indexOf(nodeAddress);
        if (index < 0) {
            SubscribedClientModel subscriber = new SubscribedClientModel(nodeAddress, uniqueId);
            subscriber.setMessageClasses(messageClasses != null ? messageClasses : 0);
            subscribers.add(subscriber);
        }
        else {
            SubscribedClientModel subscriber = subscribers.get(index);
            subscriber.setMessageClasses(subscriber.getMessageClasses() | (messageClasses != null ? messageClasses : 0));
            subscribers.fireContentsChanged(index);
        }
    }

    /**
     * Takes the message classes from the row of the node; the row goes when no class is left or the classes are
     * {@code null} (the node is gone).
     */
    public void removeSubscribedClient(byte[] nodeAddress, Long uniqueId, Integer messageClasses) {
        int index = indexOf(nodeAddress);
        if (index < 0) {
            return;
        }
        SubscribedClientModel subscriber = subscribers.get(index);
        // Example: 0b0111 minus 0b0010 leaves 0b0101 and the row stays. 0b0111 minus 0b0111 leaves
        // 0 and the row goes. A null mask always removes the row. The uniqueId argument plays no
        // part in matching.
        int remaining = messageClasses != null ? subscriber.getMessageClasses() & ~messageClasses : 0;
        if (remaining == 0) {
            subscribers.remove(index);
        }
        else {
            subscriber.setMessageClasses(remaining);
            subscribers.fireContentsChanged(index);
        }
    }

    /**
     * Arrays.equals compares content, since two arrays with the same bytes are different objects.
     * The search is linear in the row count.
     */
    private int indexOf(byte[] nodeAddress) {
        for (int index = 0; index < subscribers.size(); index++) {
            if (Arrays.equals(subscribers.get(index).getNodeAddress(), nodeAddress)) {
                return index;
            }
        }
        return -1;
    }
}
