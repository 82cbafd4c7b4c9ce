package org.calnevan.wizard.core.node;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.model.status.CommandStationStatus;

/**
 * The command station function of a node with the state it reported last.
 */
public class CommandStationNode implements CommandStationNodeInterface {

    private final NodeInterface node;

    private final Subject<CommandStationStatus> subjectState =
        PublishSubject.<CommandStationStatus> create().toSerialized();

    private volatile CommandStationStatus commandStationStatus;

    public CommandStationNode(NodeInterface node) {
        this.node = node;
    }

    @Override
    public NodeInterface getNode() {
        return node;
    }

    @Override
    public CommandStationStatus getCommandStationStatus() {
        return commandStationStatus;
    }

    @Override
    public void setCommandStationStatus(CommandStationStatus commandStationStatus) {
        this.commandStationStatus = commandStationStatus;
        subjectState.onNext(commandStationStatus);
    }

    @Override
    public Disposable subscribeSubjectCommandStationState(Consumer<CommandStationStatus> onNext,
        Consumer<Throwable> onError, Action onComplete) {
        return subjectState.subscribe(onNext, onError, onComplete);
    }

    @Override
    public String toString() {
        return "CommandStationNode[" + node + ", " + commandStationStatus + "]";
    }
}
