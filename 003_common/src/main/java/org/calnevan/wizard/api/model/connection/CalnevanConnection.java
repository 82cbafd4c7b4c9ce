package org.calnevan.wizard.api.model.connection;

import io.reactivex.rxjava3.subjects.Subject;

import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.wizard.api.model.NodeProvider;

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
     * Sends the request to the node and waits for its answer of the response type.
     *
     * @throws ProtocolException
     *             if the node does not answer in time
     */
    CalnevanMessageInterface request(byte[] addr, int type, int responseType, byte... data) throws ProtocolException;
}
