/*
 * Fixes the generic netCalnevan server to CalnevanMessageInterface messages and requires a
 * MessageHostAdapter as its host adapter.
 */
package org.calnevan.wizard.gateway.netbidib;

import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData;
import org.calnevan.jbidibc.netbidib.server.NetCalnevanServer;
import org.calnevan.jbidibc.netbidib.server.RoleTypeEnum;

/**
 * The netCalnevan server of the gateway: the messages of the logged-on guest go to the message host adapter.
 */
public class NetCalnevanServerMessage extends NetCalnevanServer<CalnevanMessageInterface> {

    public NetCalnevanServerMessage(final String bindAddress, final int port, final MessageHostAdapter hostAdapter,
        final String connectionId, final NetCalnevanLinkData serverLinkData, final RoleTypeEnum roleType,
        final NetCalnevanLinkData pairedPartner) {
        // All arguments go unchanged to the base server; the subclass adds no state or behavior of
        // its own.
        super(bindAddress, port, hostAdapter, connectionId, serverLinkData, roleType, pairedPartner);
    }
}
