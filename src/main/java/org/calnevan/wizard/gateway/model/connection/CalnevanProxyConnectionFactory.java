package org.calnevan.wizard.gateway.model.connection;

import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.core.model.connection.MessageEventHandler;

/**
 * Creates the proxy connection of a guest.
 */
public interface CalnevanProxyConnectionFactory {

    /**
     * @param proxyConnectionId
     *            the id of the guest
     * @param calnevanMessageEventHandler
     *            gets the message events of the bus
     */
    ProxyCalnevanConnection createCalnevanConnection(String proxyConnectionId,
        MessageEventHandler<AbstractMessageEvent> calnevanMessageEventHandler);
}
