/*
 * Gives the node behind the booster function, its last reported status, and a subscription that
 * pushes later status changes to the given callbacks until the returned Disposable is disposed.
 */
package org.calnevan.wizard.api.model;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import org.calnevan.wizard.model.status.BoosterStatus;

/**
 * The booster function of a node.
 */
public interface BoosterNodeInterface {

    NodeInterface getNode();

    /**
     * @return the state that the node reported last, {@code null} if it reported none yet
     */
    BoosterStatus getBoosterStatus();

    /**
     * @return the subscription to the later changes of the state
     */
    Disposable subscribeSubjectBoosterState(Consumer<BoosterStatus> onNext, Consumer<Throwable> onError,
        Action onComplete);
}
