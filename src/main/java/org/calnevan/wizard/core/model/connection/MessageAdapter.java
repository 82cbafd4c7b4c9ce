package org.calnevan.wizard.core.model.connection;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.core.model.connection.exception.ConnectionException;
import org.calnevan.wizard.core.service.ConnectionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the "main" connection. It passes each message event for the configured node to the
 * action that the subclass registered for that exact event class.
 */
public abstract class MessageAdapter {

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    private final ConnectionService connectionService;

    private final Map<Class<? extends AbstractMessageEvent>, MessageEventConsumer<AbstractMessageEvent, NodeInterface>> messageActionMap = new HashMap<>();

    private final CompositeDisposable compDispMessages;

    private final CompositeDisposable compDispConnStatus;

    private NodeInterface node;

    public MessageAdapter(ConnectionService connectionService) {
        this.connectionService = connectionService;

        compDispMessages = new CompositeDisposable();
        compDispConnStatus = new CompositeDisposable();
    }

    public void setNode(NodeInterface node) {
        this.node = node;
    }

    public void dispose() {
        LOGGER.info("Dispose the message subscription.");
        compDispMessages.dispose();

        LOGGER.info("Dispose the connection subscription.");
        compDispConnStatus.dispose();
    }

    /**
     * The action map is filled before any subscription, so the first event already finds its
     * actions. The status subscription only reports later changes, so an already open connection
     * is checked for and registered separately below.
     */
    public void start() {
        // prepare the message map
        prepareMessageMap(messageActionMap);

        try {
            // subscribe to the connection status changes
            Disposable dispConnStatus = connectionService.subscribeConnectionStatusChanges(connectionInfo -> {
                // Changes of any connection other than "main" are ignored.
                if (connectionInfo.getConnectionId().equals("main")) {
                    LOGGER.info("Current state: {}", connectionInfo.getConnectionState());

                    switch (connectionInfo.getConnectionState().getActualPhase()) {
                        case CONNECTED:
                            LOGGER.info("The connection was opened.");
                            registerForMessages();
                            break;

                        case DISCONNECTED:
                            LOGGER.info("The connection was closed.");

                            // The message subscription is dropped before onDisconnect runs, so no
                            // event is dispatched while the subclass tears down.
                            compDispMessages.dispose();

                            onDisconnect();

                            // the connection was closed so remove all subscribers
                            compDispConnStatus.dispose();

                            break;
                        default:
                            break;
                    }
                }
            }, error -> LOGGER.warn("The connection status change caused an error.", error));
            compDispConnStatus.add(dispConnStatus);
        }
        catch (Exception ex) {
            LOGGER.warn("Register controller as node listener failed.", ex);
        }

        try {
            LOGGER.info("Check if the connection is connected already.");
            // If the connection opens between subscribing and this check, registerForMessages may
            // run twice and add a second message subscription.
            boolean isConnected = connectionService.isConnected("main");
            if (isConnected) {
                registerForMessages();
            }
        }
        catch (Exception ex) {
            LOGGER.warn("Register for messages failed.", ex);
        }
    }

    private void registerForMessages() {
        LOGGER.info("Register for messages from the connection.");
        try {
            CalnevanConnection connection = connectionService.find("main");

            // register on connection with the connection object
            onConnected(connection);

            // Subscribed after onConnected, so the subclass setup is done before the first message
            // arrives.
            Disposable dispMessages =
                connection.getSubjectMessages().subscribe(msg -> handleCalnevanMessageEvent(msg));
            compDispMessages.add(dispMessages);

        }
        catch (ConnectionException ex) {
            // Thrown by find when no "main" connection exists. No message subscription is made in
            // that case.
            LOGGER.warn("No connection found, register on messages is skipped.", ex);
        }
    }

    protected void onConnected(CalnevanConnection connection) {

    }

    protected void onDisconnect() {

    }

    /**
     * Handle the message event via the message action map. If no action is configured a debug message is
     * written to the log.
     *
     * @param event
     *            the message event
     */
    protected void handleCalnevanMessageEvent(AbstractMessageEvent event) {
        LOGGER.debug("Handle the message event: {}, node: {}", event, node);

        // Events for other nodes are dropped, unless the subclass's isMatchingNode takes them. The
        // node comes from setNode and may change while messages arrive.
        if (isMatchingNode(event, node)) {
            try {
                // The lookup uses the exact runtime class of the event. A subclass of a mapped
                // event type finds no action.
                MessageEventConsumer<AbstractMessageEvent, NodeInterface> action =
                    messageActionMap.get(event.getClass());
                if (action != null) {
                    action.accept(event, node);
                }
                else {
                    LOGGER.debug("No message event action configured for event: {}", event);
                }
            }
            catch (Exception ex) {
                LOGGER.warn("Execute the message event action failed, node: {}, event: {}", node, event, ex);
            }
        }
        else {
            LOGGER.debug("Handle the message is skipped, because no node configured.");
        }
    }

    /**
     * @return true if the event is handled for the node; by default only the events of the node itself
     */
    protected boolean isMatchingNode(AbstractMessageEvent event, NodeInterface node) {
        return event.isMatchingNode(node);
    }

    /**
     * Prepare the map of message actions to be processed.
     *
     * @param messageActionMap
     *            the message action map that needs to be filled.
     */
    protected abstract void prepareMessageMap(
        Map<Class<? extends AbstractMessageEvent>, MessageEventConsumer<AbstractMessageEvent, NodeInterface>> messageActionMap);
}
