package org.calnevan.wizard.api.model.connection;

import io.reactivex.rxjava3.subjects.Subject;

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
     * @param localHostEnabled
     *            {@code true} if the program serves the guest requests of the nodes as host
     */
    void setLocalHostEnabled(boolean localHostEnabled);
}
