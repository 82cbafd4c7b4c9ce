/*
 * The contract a view uses to work with one bus. connect opens a port and loads the nodes, which
 * are reached through the node provider. Message events arrive on a subject, and the load status
 * arrives through a subscription. Commands go out with send, which does not wait, or with request,
 * which blocks until the answers come or ends in a ProtocolException when the first answer does
 * not come in time.
 */
package org.calnevan.wizard.api.model.connection;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.List;
import java.util.function.Predicate;

import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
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
     * @param localHostEnabled
     *            {@code true} if the program serves the guest requests of the nodes as host
     */
    void setLocalHostEnabled(boolean localHostEnabled);

    /**
     * Subscribes to the load status of the nodes; a subscriber gets the current status first.
     */
    Disposable subscribeConnectionLoadStatus(Consumer<ConnectionLoadStatus> onNext, Consumer<Throwable> onError,
        Action onComplete);

    /**
     * Sends a message to a node without waiting for an answer.
     */
    void send(byte[] addr, int type, byte... data);

    /**
     * Sends a request to a node and collects its answers: the messages of the node of one of the response types. After
     * each answer the predicate tells whether more answers follow. The requests of all callers are sent one after the
     * other.
     *
     * @return the answers, at least one
     * @throws ProtocolException
     *             if the first answer does not come in time; a later answer that does not come ends the list
     */
    List<CalnevanMessageInterface> request(byte[] addr, int type, byte[] data, int[] responseTypes,
        Predicate<CalnevanMessageInterface> moreAnswers) throws ProtocolException;

    /**
     * Sends a request to a node and waits for its answer of the response type.
     */
    default CalnevanMessageInterface request(byte[] addr, int type, int responseType, byte... data)
        throws ProtocolException {
        // Takes exactly one answer: the predicate always says no more answers follow, and get(0)
        // is safe because request returns at least one answer or throws. For example, asking with
        // one response type returns the first message of that type from the node.
        return request(addr, type, data, new int[] { responseType }, answer -> false).get(0);
    }
}
