/*
 * Keeps the booster state that one node reported last and publishes each change of it as a stream.
 * The message side writes the state through setBoosterStatus. Readers take it from the getter or
 * from a subscription. The node itself is reached only through a weak reference, so this object
 * does not keep the node alive.
 */
package org.calnevan.wizard.core.node;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.lang.ref.WeakReference;

import org.calnevan.wizard.api.model.BoosterNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.model.status.BoosterStatus;

/**
 * The booster function of a node, with the state the node reported last.
 */
public class BoosterNode implements BoosterNodeInterface {
    // weak reference so the function does not keep the node alive
    private final WeakReference<NodeInterface> parent;

    /**
     * A PublishSubject replays nothing, so a new subscriber sees only later changes and must call
     * getBoosterStatus for the current one; toSerialized keeps onNext calls from different threads
     * from overlapping.
     */
    private final Subject<BoosterStatus> subjectState = PublishSubject.<BoosterStatus> create().toSerialized();

    /**
     * Volatile so a reader on another thread sees the latest reported state; null until the node
     * first reports.
     */
    private volatile BoosterStatus boosterStatus;

    public BoosterNode(final NodeInterface parent) {
        this.parent = new WeakReference<>(parent);
    }

    @Override
    public NodeInterface getNode() {
        // Null once the node has been garbage collected, so a caller has to check the result.
        return parent.get();
    }

    @Override
    public BoosterStatus getBoosterStatus() {
        return boosterStatus;
    }

    /**
     * Takes the state the node reported; a changed state goes to the subscribers.
     */
    public void setBoosterStatus(BoosterStatus boosterStatus) {
        BoosterStatus previous = this.boosterStatus;
        this.boosterStatus = boosterStatus;
        // The check compares by reference, so reporting the same status object again emits nothing
        // and only a different one reaches the subscribers.
        if (previous != boosterStatus) {
            subjectState.onNext(boosterStatus);
        }
    }

    @Override
    public Disposable subscribeSubjectBoosterState(Consumer<BoosterStatus> onNext, Consumer<Throwable> onError,
        Action onComplete) {
        // the subscribers run off the thread that receives the messages, so they may send requests
        return subjectState.observeOn(Schedulers.computation()).subscribe(onNext, onError, onComplete);
    }
}
