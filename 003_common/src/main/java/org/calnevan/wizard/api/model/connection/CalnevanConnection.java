package org.calnevan.wizard.api.model.connection;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.Subject;

import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.notification.ConnectionLoadStatus;

/**
 * A connection to a bus: it opens the port, loads the nodes and hands on the messages of the nodes.
 */
public interface CalnevanConnection {

    String getConnectionId();

    NodeProvider getNodeProvider();

    /**
     * @return the message events of the nodes
     */
    Subject<AbstractMessageEvent> getSubjectMessages();

    /**
     * Opens the port and loads the nodes.
     *
     * @param portName
     *            the port to open
     */
    void connect(String portName);

    void disconnect();

    boolean isConnected();

    /**
     * Subscribes to the load status of the nodes; a subscriber gets the current status first.
     */
    Disposable subscribeConnectionLoadStatus(Consumer<ConnectionLoadStatus> onNext, Consumer<Throwable> onError,
        Action onComplete);

    /**
     * Sends a message to the node; its answers arrive as message events or node states.
     */
    void sendMessage(byte[] addr, int type, byte... data);
}
