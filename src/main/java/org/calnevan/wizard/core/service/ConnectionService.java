/*
 * Manages connections by id. connect opens a connection, find hands out an open one so that
 * messages can be sent through it, and disconnect closes it again. Subscribers are told of every
 * change of a connection's state. The generic events of one connection are picked out of a stream
 * by its connection id.
 */
package org.calnevan.wizard.core.service;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import org.calnevan.wizard.api.model.connection.AbstractQueueEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.notification.ConnectionInfo;
import org.calnevan.wizard.core.model.connection.exception.ConnectionException;

/**
 * Opens and closes the connections that the connection configurations describe, and tells the subscribers when a
 * connection was connected or disconnected.
 */
public interface ConnectionService {

    /**
     * Opens the connection and loads its nodes; does nothing if it is connected already.
     *
     * @throws ConnectionException
     *             if the connection is not configured or could not be opened
     */
    void connect(String connectionId);

    /**
     * Closes the connection; does nothing if it is not open.
     */
    void disconnect(String connectionId);

    /**
     * Whether a connection with the id is open and connected; false for an id that is not known.
     */
    boolean isConnected(String connectionId);

    /**
     * @throws ConnectionException
     *             if no connection with the id is open
     */
    CalnevanConnection find(String connectionId);

    /**
     * Subscribes to the later changes of the connection states.
     */
    Disposable subscribeConnectionStatusChanges(Consumer<ConnectionInfo> onNext, Consumer<Throwable> onError);

    /**
     * Like the two-argument form, with an added action that runs when the status stream completes.
     */
    Disposable subscribeConnectionStatusChanges(Consumer<ConnectionInfo> onNext, Consumer<Throwable> onError,
        Action onComplete);

    /**
     * Subscribes to the generic events of the connection: the events that the program itself raises about it.
     */
    Disposable subscribeGenericEvents(String connectionId, Consumer<AbstractQueueEvent> onNext,
        Consumer<Throwable> onError, Action onComplete);
}
