package org.calnevan.wizard.api.model;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import org.calnevan.wizard.model.status.CommandStationStatus;

/**
 * The command station function of a node: it drives the locos and switches the DCC accessories.
 */
public interface CommandStationNodeInterface {

    NodeInterface getNode();

    /**
     * @return the state the command station reported last, {@code null} before its first report
     */
    CommandStationStatus getCommandStationStatus();

    /**
     * Sets the state that the command station reported and tells the subscribers.
     */
    void setCommandStationStatus(CommandStationStatus commandStationStatus);

    /**
     * Subscribes to the later changes of the state.
     */
    Disposable subscribeSubjectCommandStationState(Consumer<CommandStationStatus> onNext,
        Consumer<Throwable> onError, Action onComplete);
}
