/*
 * Mirrors the booster view for a command station: the owning node, the last reported status, and a
 * subscription whose Disposable must be disposed to stop the callbacks.
 */
package org.calnevan.wizard.api.model;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import org.calnevan.wizard.model.status.CommandStationStatus;

/**
 * The command station function of a node.
 */
public interface CommandStationNodeInterface {

    NodeInterface getNode();

    /**
     * @return the state that the node reported last, {@code null} if it reported none yet
     */
    CommandStationStatus getCommandStationStatus();

    /**
     * @return the subscription to the later changes of the state
     */
    Disposable subscribeSubjectCommandStationState(Consumer<CommandStationStatus> onNext, Consumer<Throwable> onError,
        Action onComplete);
}
