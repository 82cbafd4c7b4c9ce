package org.calnevan.wizard.core.node;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import org.calnevan.wizard.api.model.BoosterNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.model.status.BoosterStatus;

/**
 * The booster function of a node with the state it reported last.
 */
public class BoosterNode implements BoosterNodeInterface {

    private final NodeInterface node;

    private final Subject<BoosterStatus> subjectState = PublishSubject.<BoosterStatus> create().toSerialized();

    private volatile BoosterStatus boosterStatus;

    public BoosterNode(NodeInterface node) {
        this.node = node;
    }

    @Override
    public NodeInterface getNode() {
        return node;
    }

    @Override
    public BoosterStatus getBoosterStatus() {
        return boosterStatus;
    }

    @Override
    public void setBoosterStatus(BoosterStatus boosterStatus) {
        this.boosterStatus = boosterStatus;
        subjectState.onNext(boosterStatus);
    }

    @Override
    public Disposable subscribeSubjectBoosterState(Consumer<BoosterStatus> onNext, Consumer<Throwable> onError,
        Action onComplete) {
        return subjectState.subscribe(onNext, onError, onComplete);
    }

    @Override
    public String toString() {
        return "BoosterNode[" + node + ", " + boosterStatus + "]";
    }
}
