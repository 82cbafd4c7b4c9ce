package org.calnevan.wizard.api.model;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import org.calnevan.wizard.model.status.BoosterStatus;

/**
 * The booster function of a node: it powers the track.
 */
public interface BoosterNodeInterface {

    NodeInterface getNode();

    /**
     * @return the state the booster reported last, {@code null} before its first report
     */
    BoosterStatus getBoosterStatus();

    /**
     * Sets the state that the booster reported and tells the subscribers.
     */
    void setBoosterStatus(BoosterStatus boosterStatus);

    /**
     * Subscribes to the later changes of the state.
     */
    Disposable subscribeSubjectBoosterState(Consumer<BoosterStatus> onNext, Consumer<Throwable> onError,
        Action onComplete);
}
