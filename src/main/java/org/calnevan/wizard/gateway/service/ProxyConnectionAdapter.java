/*
 * Interface for serving a guest of a proxy connection in both directions. Guest messages enter
 * through processCalnevanMessageFromGuest and are answered over the distributed host adapter. Bus
 * message events enter through handleMessageEventFromBus and become messages to the guest.
 */
package org.calnevan.wizard.gateway.service;

import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.gateway.model.connection.ProxyCalnevanConnection;

/**
 * Answers the messages of a guest from the nodes of its proxy connection, and turns the message events of the bus
 * into messages to the guest.
 */
public interface ProxyConnectionAdapter {

    /**
     * Declares ProtocolException, so callers must handle a guest message that cannot be processed.
     */
    void processCalnevanMessageFromGuest(ProxyCalnevanConnection calnevanProxyConnection,
        HostAdapter<CalnevanMessageInterface> distributedHostAdapter, CalnevanMessageInterface calnevanMessage)
        throws ProtocolException;

    void handleMessageEventFromBus(ProxyCalnevanConnection calnevanProxyConnection,
        HostAdapter<CalnevanMessageInterface> distributedHostAdapter, AbstractMessageEvent event);
}
