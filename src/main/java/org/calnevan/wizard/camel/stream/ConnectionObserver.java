/*
 * Links the connection registry to per-connection message streams. On startup it starts the Camel
 * context and subscribes to the registry's event subject. An ADD event, when streams are enabled,
 * asks the factory for a stream for that connection and keeps it in a map keyed by connection id.
 * Any other event removes that entry and shuts its stream down. The first stream created also adds
 * the single direct route that hands exchanges to the message processor, and the map is the only
 * state the event handlers share.
 */
package org.calnevan.wizard.camel.stream;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.calnevan.api.json.types.ConnectionRegistryEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.camel.config.MessageStreamConfiguration;
import org.calnevan.wizard.camel.stream.processor.CalnevanMessageProcessor;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

@Service
@EnableConfigurationProperties({ MessageStreamConfiguration.class })
public class ConnectionObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionObserver.class);

    @Autowired
    private MessageStreamConfiguration messageStreamConfiguration;

    @Autowired
    private ConnectionRegistry connectionRegistry;

    @Autowired
    private CalnevanMessageStreamFactory calnevanMessageStreamFactory;

    // Keyed by connection id; it is a plain HashMap, so both the put and the remove below lock on
    // the map itself.
    private Map<String, CalnevanMessageStreamFunction> messageStreamRegistry = new HashMap<>();

    @Autowired
    private CamelContext context;

    @Autowired
    private CalnevanMessageProcessor calnevanMessageProcessor;

    // Runs once after injection, so every autowired field is set before the context is started or
    // the registry is observed.
    @PostConstruct
    public void initialize() {

        LOGGER.info("Initialize the ConnectionObserver.");

        // start the context
        context.start();

        // A BehaviorSubject hands a new subscriber its latest event at once, if there is one, so
        // the most recent registry event from before this subscription is still delivered here.
        final BehaviorSubject<ConnectionRegistryEvent> connectionRegistrySubject =
            connectionRegistry.getConnectionRegistrySubject();

        connectionRegistrySubject.subscribe(new Observer<ConnectionRegistryEvent>() {

            @Override
            public void onSubscribe(Disposable d) {
                LOGGER.info("Subscribed to connection registry changes, disposed: {}", d.isDisposed());
            }

            @Override
            public void onNext(ConnectionRegistryEvent evt) {
                LOGGER.info("New connection event received from connection registry: {}", evt);

                String connectionId = evt.getConnectionId();

                // Only ADD creates a stream; every other state is treated as a removal.
                switch (evt.getConnectionRegistryState()) {
                    case ADD:
                        // With streams disabled, an ADD leaves no map entry, so a later removal
                        // for that id finds null and shuts nothing down.
                        if (messageStreamConfiguration.isStreamsEnabled()) {
                            createStream(connectionId);
                        }
                        else {
                            LOGGER.info("No streams enabled, skip add connection.");
                        }
                        break;
                    default:
                        synchronized (messageStreamRegistry) {
                            LOGGER.info("Remove messageStream from registry, connectionId: {}", connectionId);
                            // remove returns null when no stream was stored for the id, and the
                            // null check covers that case.
                            CalnevanMessageStreamFunction messageStreamSafe = messageStreamRegistry.remove(connectionId);
                            if (messageStreamSafe != null) {
                                // TODO do we need to check if messageStream of previous connection was replaced?
                                messageStreamSafe.shutdown();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {
                // Once onError has been called the subject sends no further events, so from then
                // on streams are neither created nor removed.
                LOGGER.info("Subscription to connection registry changes has thrown an error: {}", e);
            }

            @Override
            public void onComplete() {
                LOGGER.info("The subscription to connection registry changes has finished.");
            }
        });
    }

    // Builds and registers the stream for one connection id, then makes sure the shared route
    // exists; it is called only from the ADD branch.
    private void createStream(String connectionId) {

        // create the camel stream for the passed connection
        LOGGER.info("Create new messageStream for connectionId: {}", connectionId);

        CalnevanConnection connection = connectionRegistry.getConnection(connectionId);

        // The factory call runs outside the lock, so only the map update holds it.
        CalnevanMessageStreamFunction messageStream = calnevanMessageStreamFactory.createMessageStream(connection);
        synchronized (messageStreamRegistry) {
            // we use the connectionId as reference
            // during removal
            // we cannot query the connection registry because the connection might be already removed
            messageStreamRegistry.put(connectionId, messageStream);
        }

        LOGGER.info("Created new messageStream: {}", messageStream);

        // execute the stream
        try {
            // A failure here is only logged; the stream stays in the registry and is still shut
            // down on removal. The direct endpoint takes one route only: the first stream adds it
            // and the streams of later connections use it too.
            if (context.getRoute(EndpointDefines.DIRECT_CALNEVAN_MESSAGES) == null) {
                // The route id equals the endpoint uri, which is what the getRoute check looks up:
                // an ADD for a first connection adds the route, and an ADD for a second one finds
                // it and skips. Removing a connection leaves the route in place.
                context.addRoutes(new RouteBuilder() {
                    public void configure() throws Exception {
                        from(EndpointDefines.DIRECT_CALNEVAN_MESSAGES).routeId(EndpointDefines.DIRECT_CALNEVAN_MESSAGES)
                            .process(calnevanMessageProcessor);
                    }
                });
            }
            LOGGER.info("Execute the stream passed.");
        }
        catch (Exception ex) {
            LOGGER.warn("Execute the stream failed.", ex);
        }
    }

}
