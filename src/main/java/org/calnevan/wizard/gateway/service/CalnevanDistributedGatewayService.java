/*
 * Acts as the message evaluator behind the host adapter. Log-on closes any earlier proxy
 * connection and builds a new one from the factory, whose bus events go to the adapter together
 * with the host adapter of that log-on. Guest messages go to the adapter with the current proxy
 * connection. Log-on and log-off are synchronized with each other, while evaluateMessage reads the
 * volatile fields without the lock. At application start the service may also connect the backend.
 */
package org.calnevan.wizard.gateway.service;

import org.calnevan.jbidibc.messages.CalnevanMessageEvaluator;
import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.CalnevanRequestFactory;
import org.calnevan.jbidibc.messages.message.CalnevanResponseFactory;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.common.model.settings.GatewayServiceSettingsInterface;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.gateway.model.connection.CalnevanProxyConnectionFactory;
import org.calnevan.wizard.gateway.model.connection.ProxyCalnevanConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

/**
 * Answers the logged-on guest of the gateway: when the guest logs on, it gets a proxy connection to the nodes of the
 * connection "main"; its messages and the message events of the bus go through the proxy connection adapter.
 */
public class CalnevanDistributedGatewayService implements CalnevanMessageEvaluator {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanDistributedGatewayService.class);

    /**
     * The bus connection opened by autoConnectBackend.
     */
    private static final String CONNECTION_ID_BACKEND = "main";

    private final NetCalnevanLinkData pairedPartner;

    private final ProxyConnectionAdapter proxyConnectionAdapter;

    @Autowired
    private CalnevanProxyConnectionFactory calnevanProxyConnectionFactory;

    @Autowired
    private GatewayServiceSettingsInterface gatewayServiceSettings;

    @Autowired
    private ConnectionService connectionService;

    private volatile ProxyCalnevanConnection proxyConnection;

    private volatile HostAdapter<CalnevanMessageInterface> hostAdapter;

    /**
     * The messages of the guest come decoded and the adapter makes the answers, so the factories are not used here.
     */
    public CalnevanDistributedGatewayService(final CalnevanRequestFactory requestFactory,
        final CalnevanResponseFactory responseFactory, final NetCalnevanLinkData pairedPartner,
        final ProxyConnectionAdapter proxyConnectionAdapter) {
        this.pairedPartner = pairedPartner;
        this.proxyConnectionAdapter = proxyConnectionAdapter;
    }

    /**
     * With "auto connect backend" the gateway opens the connection to the layout when it starts.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void autoConnectBackend() {
        if (gatewayServiceSettings.isAutoConnectBackend()) {
            LOGGER.info("Auto connect the backend connection: {}", CONNECTION_ID_BACKEND);
            try {
                // Failures are logged and swallowed, so they do not propagate out of the ready
                // event listener.
                connectionService.connect(CONNECTION_ID_BACKEND);
            }
            catch (RuntimeException ex) {
                LOGGER.warn("Auto connect the backend connection failed.", ex);
            }
        }
    }

    @Override
    public synchronized void guestLoggedOn(final HostAdapter<CalnevanMessageInterface> hostAdapter) {
        // Closing first means a log-on without a prior log-off drops the previous guest's nodes
        // and subscriptions before the new connection is built.
        closeProxyConnection();
        // Derived from the paired partner given at construction, so every log-on on this instance
        // gets the same id.
        final String proxyConnectionId = ByteUtils.getUniqueIdAsString(pairedPartner.getUniqueId());
        LOGGER.info("The guest is logged on, create its proxy connection: {}", proxyConnectionId);

        // Set before the factory runs, so evaluateMessage uses this log-on's adapter; the event
        // lambda uses the captured parameter instead.
        this.hostAdapter = hostAdapter;
        // A one-element array lets the lambda reach the connection, which exists only once the
        // factory returns.
        final ProxyCalnevanConnection[] connection = new ProxyCalnevanConnection[1];
        connection[0] = calnevanProxyConnectionFactory.createCalnevanConnection(proxyConnectionId, event -> {
            // events that come while the connection is made are dropped
            if (connection[0] != null) {
                proxyConnectionAdapter.handleMessageEventFromBus(connection[0], hostAdapter, event);
            }
        });
        // Published only after the factory returns, so evaluateMessage never sees a connection
        // under construction.
        proxyConnection = connection[0];
    }

    @Override
    public void evaluateMessage(final CalnevanMessageInterface message) {
        // Read once so a concurrent log-off cannot turn the field null between the check and the
        // call.
        final ProxyCalnevanConnection connection = proxyConnection;
        if (connection == null) {
            LOGGER.warn("Discard the message, no guest is logged on: {}", message);
            return;
        }
        // Only ProtocolException is caught; runtime exceptions from the adapter reach the caller.
        try {
            // The hostAdapter field is not cleared on log-off; it keeps the adapter of the latest
            // log-on.
            proxyConnectionAdapter.processCalnevanMessageFromGuest(connection, hostAdapter, message);
        }
        catch (ProtocolException ex) {
            LOGGER.warn("Process the message of the guest failed: {}", message, ex);
        }
    }

    @Override
    public synchronized void guestLoggedOff() {
        LOGGER.info("The guest is logged off: {}", pairedPartner);
        closeProxyConnection();
    }

    private void closeProxyConnection() {
        // Nulling after close makes evaluateMessage discard later messages, and the check makes a
        // second call a no-op.
        if (proxyConnection != null) {
            proxyConnection.close();
            proxyConnection = null;
        }
    }
}
