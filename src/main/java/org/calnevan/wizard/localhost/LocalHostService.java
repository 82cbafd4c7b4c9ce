/*
 * Ties the life of the local host handler to the connection named "main". start registers for
 * connection status changes and also starts the handler at once if that connection is already up.
 * A CONNECTED phase starts a handler, a DISCONNECTED phase stops it, and other phases are ignored.
 * The handler's subscriber events are relayed into one subject owned by this service, so outside
 * subscribers keep a single stream across handler restarts. The handler field is shared between
 * the status callback and callers of getSubscriptions, and every method that touches it is
 * synchronized.
 */
package org.calnevan.wizard.localhost;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Map;

import org.calnevan.jbidibc.messages.message.CalnevanRequestFactory;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.model.connection.GatewayConnection;
import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.common.model.settings.LocalHostSettingsInterface;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.localhost.event.SubscriberEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With the local host service enabled, creates the handler of the guest requests for the connection "main" when it
 * connects and shuts it down when it disconnects. It passes on the subscriptions of the current handler.
 */
public class LocalHostService implements LocalHostSubscriptionEventProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalHostService.class);

    /**
     * Status changes of any other connection id never start or stop the handler.
     */
    private static final String CONNECTION_ID = "main";

    private final LocalHostSettingsInterface localHostSettings;

    private final ConnectionService connectionService;

    private final NodeService nodeService;

    private final CommandStationService commandStationService;

    private final SwitchingNodeService switchingNodeService;

    /**
     * A PublishSubject gives subscribers only the events sent after they subscribe. toSerialized
     * lets onNext be called from different threads without breaking the Rx rule of ordered calls.
     */
    private final Subject<SubscriberEvent> subjectSubscriberEvents = PublishSubject.<SubscriberEvent> create().toSerialized();

    /**
     * Null while stopped; startHandler and stopHandler use it as the running flag.
     */
    private LocalHostCalnevanDistributedMessageHandler handler;

    private Disposable dispHandlerEvents;

    public LocalHostService(LocalHostSettingsInterface localHostSettings, ConnectionService connectionService,
        NodeService nodeService, CommandStationService commandStationService,
        SwitchingNodeService switchingNodeService) {
        this.localHostSettings = localHostSettings;
        this.connectionService = connectionService;
        this.nodeService = nodeService;
        this.commandStationService = commandStationService;
        this.switchingNodeService = switchingNodeService;
    }

    /**
     * The status subscription is made before the isConnected check, so a connect that happens
     * between the two is still seen. If both paths start the handler, the null check in
     * startHandler makes the second call a no-op.
     */
    public void start() {
        connectionService.subscribeConnectionStatusChanges(info -> {
            if (CONNECTION_ID.equals(info.getConnectionId())) {
                switch (info.getConnectionState().getActualPhase()) {
                    case CONNECTED:
                        startHandler();
                        break;
                    case DISCONNECTED:
                        stopHandler();
                        break;
                    default:
                        break;
                }
            }
        }, error -> LOGGER.warn("The connection status signalled an error.", error));
        if (connectionService.isConnected(CONNECTION_ID)) {
            startHandler();
        }
    }

    /**
     * Returns at once when the settings disable the service or a handler already runs, so
     * duplicate CONNECTED events never create a second handler. The setting is read on each start,
     * so a change takes effect on the next connect.
     */
    private synchronized void startHandler() {
        if (!localHostSettings.isLocalHostServiceEnabled() || handler != null) {
            return;
        }
        LOGGER.info("Start the local host service on the connection: {}", CONNECTION_ID);
        // The connection found here is cast to GatewayConnection below, and the new handler
        // becomes its distributed message listener.
        CalnevanConnection connection = connectionService.find(CONNECTION_ID);
        handler = new LocalHostCalnevanDistributedMessageHandler(connection, connection.getNodeProvider(),
            new CalnevanRequestFactory(), nodeService, commandStationService, switchingNodeService);
        // Events of this handler go into the service subject. The Disposable is kept so that
        // stopHandler can cut this link.
        dispHandlerEvents = handler.subscribeSubscriberEvents(subjectSubscriberEvents::onNext,
            error -> LOGGER.warn("The subscriber events signalled an error.", error));
        ((GatewayConnection) connection).setDistributedMessageListener(handler);
    }

    /**
     * Public because it is also the bean's destroy method. The relay is disposed before shutdown,
     * so events the handler emits while shutting down do not reach subscribers. Calling it while
     * no handler runs does nothing.
     */
    public synchronized void stopHandler() {
        if (handler != null) {
            LOGGER.info("Stop the local host service.");
            dispHandlerEvents.dispose();
            handler.shutdown();
            handler = null;
        }
    }

    @Override
    public Disposable subscribeSubscriberEvents(Consumer<SubscriberEvent> onNext, Consumer<Throwable> onError) {
        // Subscribers get the events of whichever handler runs, now or later. Before any handler
        // starts, they receive nothing.
        return subjectSubscriberEvents.subscribe(onNext, onError);
    }

    @Override
    public synchronized NodeSubscriptions getSubscriptions() {
        return new NodeSubscriptions(handler != null ? handler.getSubscriptions() : Map.of());
    }
}
