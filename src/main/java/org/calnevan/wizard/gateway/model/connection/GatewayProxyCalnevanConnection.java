/*
 * Mirrors one bus connection into one guest's node provider. The container must inject the
 * ConnectionService before initialize runs, and initialize subscribes to status changes and then
 * applies the current state once. Each status change of the matching connection rebuilds the node
 * provider from scratch and replaces the message subscription. After close has disposed
 * everything, any later rebuild leaves the provider empty.
 */
package org.calnevan.wizard.gateway.model.connection;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.annotation.PostConstruct;

import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.core.model.connection.MessageEventHandler;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.gateway.model.node.ProxyInterfaceNode;
import org.calnevan.wizard.gateway.model.node.ProxyNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The connection of one guest to the nodes of a bus connection: while the bus connection is open, its node provider
 * holds a proxy node for each node of the bus connection and the message events of the bus go to the handler.
 */
public class GatewayProxyCalnevanConnection implements ProxyCalnevanConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayProxyCalnevanConnection.class);

    private final String connectionId;

    private final String proxyConnectionId;

    private final NodeProvider nodeProvider;

    private final MessageEventHandler<AbstractMessageEvent> messageEventHandler;

    /**
     * Holds the status subscription and the current message subscription; after dispose, anything
     * added is disposed at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Null until the first rebuild that finds an open connection; replaced on every rebuild.
     */
    private Disposable messageEventSubscription;

    @Autowired
    private ConnectionService connectionService;

    /**
     * @param connectionId
     *            the id of the bus connection
     * @param proxyConnectionId
     *            the id of the guest
     */
    public GatewayProxyCalnevanConnection(final String connectionId, final String proxyConnectionId,
        final NodeProvider nodeProvider, final MessageEventHandler<AbstractMessageEvent> messageEventHandler) {
        this.connectionId = connectionId;
        this.proxyConnectionId = proxyConnectionId;
        this.nodeProvider = nodeProvider;
        this.messageEventHandler = messageEventHandler;
    }

    @PostConstruct
    public void initialize() {
        disposables.add(connectionService.subscribeConnectionStatusChanges(connectionInfo -> {
            if (connectionId.equals(connectionInfo.getConnectionId())) {
                applyBusConnection();
            }
        }, ex -> LOGGER.warn("The connection status failed.", ex)));
        // Applied directly as well, so a connection that is already open gets its nodes without
        // waiting for a status change.
        applyBusConnection();
    }

    /**
     * Takes the nodes of the bus connection as proxy nodes and subscribes to its message events, or drops them if the
     * bus connection is closed.
     */
    private synchronized void applyBusConnection() {
        if (messageEventSubscription != null) {
            // CompositeDisposable.remove also disposes the subscription, so events of the previous
            // state stop before the nodes change.
            disposables.remove(messageEventSubscription);
        }
        // Cleared on every call, so a rebuild never duplicates nodes and a closed connection
        // leaves none.
        nodeProvider.removeAllNodes();
        // The disposed check stops a status event that arrives after close from filling the
        // provider again; both methods are synchronized, so they never interleave.
        if (disposables.isDisposed() || !connectionService.isConnected(connectionId)) {
            LOGGER.info("The proxy connection {} has no nodes, connection {} is not open.", proxyConnectionId,
                connectionId);
            return;
        }
        CalnevanConnection connection = connectionService.find(connectionId);
        for (NodeInterface node : connection.getNodeProvider().getNodes()) {
            // Nodes that have an interface node become ProxyInterfaceNode, so a guest's node table
            // index can be counted on them.
            nodeProvider.addNode(
                node.getInterfaceNode() != null ? new ProxyInterfaceNode(node.getNode()) : new ProxyNode(node.getNode()));
        }
        messageEventSubscription = connection.getSubjectMessages().subscribe(event -> {
            // Failures are caught per event, because an exception escaping onNext would end the
            // subscription and stop all later events.
            try {
                messageEventHandler.handleMessageEvent(event);
            }
            catch (RuntimeException ex) {
                LOGGER.warn("Handle the message event failed: {}", event, ex);
            }
        }, ex -> LOGGER.warn("The message events failed.", ex));
        disposables.add(messageEventSubscription);
    }

    @Override
    public NodeProvider getNodeProvider() {
        return nodeProvider;
    }

    @Override
    public String getConnectionId() {
        return connectionId;
    }

    @Override
    public synchronized void close() {
        LOGGER.info("Close the proxy connection: {}", proxyConnectionId);
        // Disposing first ends both subscriptions, so no event can refill the provider after the
        // removal below.
        disposables.dispose();
        nodeProvider.removeAllNodes();
    }
}
