/*
 * Keeps the command station state that one node reported last and publishes each change of it.
 * setCommandStationStatus stores the new state and emits it only when it differs from the previous
 * one. Readers use the getter for the current value or subscribe for later changes, which are
 * delivered on the computation scheduler. The parent node is held weakly and may vanish.
 */
package org.calnevan.wizard.core.node;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.lang.ref.WeakReference;

import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.model.status.CommandStationStatus;

/**
 * The command station function of a node, with the state the node reported last.
 */
public class CommandStationNode implements CommandStationNodeInterface {
    // weak reference so the function does not keep the node alive
    private final WeakReference<NodeInterface> parent;

    /**
     * Publish rather than replay: a subscriber gets only states set after it subscribed, and must
     * read getCommandStationStatus for the present one. The serialized wrapper orders calls to
     * onNext made from several threads.
     */
    private final Subject<CommandStationStatus> subjectState = PublishSubject.<CommandStationStatus> create().toSerialized();

    /**
     * Volatile so a state set on one thread is visible to readers on others; null before the first
     * report.
     */
    private volatile CommandStationStatus commandStationStatus;

    public CommandStationNode(final NodeInterface parent) {
        this.parent = new WeakReference<>(parent);
    }

    @Override
    public NodeInterface getNode() {
        // Returns null after the node has been collected, so the result must be checked before
        // use.
        return parent.get();
    }

    @Override
    public CommandStationStatus getCommandStationStatus() {
        return commandStationStatus;
    }

    /**
     * Takes the state the node reported; a changed state goes to the subscribers.
     */
    public void setCommandStationStatus(CommandStationStatus commandStationStatus) {
        CommandStationStatus previous = this.commandStationStatus;
        this.commandStationStatus = commandStationStatus;
        // Reference comparison: the same status object set twice in a row produces a single
        // emission, and only a different object is passed on.
        if (previous != commandStationStatus) {
            subjectState.onNext(commandStationStatus);
        }
    }

    @Override
    public Disposable subscribeSubjectCommandStationState(Consumer<CommandStationStatus> onNext,
        Consumer<Throwable> onError, Action onComplete) {
        // the subscribers run off the thread that receives the messages, so they may send requests
        return subjectState.observeOn(Schedulers.computation()).subscribe(onNext, onError, onComplete);
    }
}
