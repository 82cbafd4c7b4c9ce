/*
 * Snapshot of subscriptions grouped by message class. Each NodeSubscriptionData is wrapped in a
 * Subscriber that also knows its class. The constructor copies the source lists once, so later
 * changes to the source do not show here. forEach walks the groups in the order the source map
 * gave them.
 */
package org.calnevan.wizard.localhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.calnevan.jbidibc.messages.enums.MessageClassEnum;

/**
 * A copy of the subscriptions of the guest nodes, by message class.
 */
public class NodeSubscriptions {

    /**
     * LinkedHashMap keeps the iteration order of the source map for forEach.
     */
    private final Map<MessageClassEnum, List<Subscriber>> subscribers = new LinkedHashMap<>();

    public NodeSubscriptions(Map<MessageClassEnum, List<NodeSubscriptionData>> subscriptions) {
        subscriptions.forEach((messageClass, dataList) -> {
            List<Subscriber> classSubscribers = new ArrayList<>();
            // The source list is copied before its entries are wrapped. The data objects
            // themselves are shared, not copied.
            new ArrayList<>(dataList).forEach(data -> classSubscribers.add(new Subscriber(data, messageClass)));
            subscribers.put(messageClass, classSubscribers);
        });
    }

    /**
     * Hands the action the stored lists themselves, so an action that changes a list changes this
     * snapshot.
     */
    public void forEach(BiConsumer<MessageClassEnum, List<Subscriber>> action) {
        subscribers.forEach(action);
    }

    /**
     * A guest node subscribed to one message class.
     */
    public static class Subscriber {

        /**
         * A node subscribed to several classes appears once per class, and each of its Subscribers
         * shares the same data.
         */
        private final NodeSubscriptionData data;

        private final MessageClassEnum messageClass;

        Subscriber(NodeSubscriptionData data, MessageClassEnum messageClass) {
            this.data = data;
            this.messageClass = messageClass;
        }

        public byte[] getSubscriberAddress() {
            return data.getSubscriberAddress();
        }

        public Long getSubscriberUniqueId() {
            return data.getSubscriberUniqueId();
        }

        public MessageClassEnum getMessageClass() {
            return messageClass;
        }
    }
}
