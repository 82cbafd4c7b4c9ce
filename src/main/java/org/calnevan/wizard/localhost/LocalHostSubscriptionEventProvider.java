package org.calnevan.wizard.localhost;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import org.calnevan.wizard.localhost.event.SubscriberEvent;

/**
 * Provides the guest nodes that subscribed to the local host and the changes of their subscriptions.
 */
public interface LocalHostSubscriptionEventProvider {

    /**
     * Subscribes to the later changes of the subscriptions.
     */
    Disposable subscribeSubscriberEvents(Consumer<SubscriberEvent> onNext, Consumer<Throwable> onError);

    /**
     * @return the current subscriptions
     */
    NodeSubscriptions getSubscriptions();
}
