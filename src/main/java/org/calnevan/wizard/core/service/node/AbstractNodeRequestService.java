/*
 * Serves as the base for node services. It looks up the open connection by id on every call and
 * sends or requests through it. find throws a ConnectionException for a connection that is not
 * open. request wraps protocol errors in a ConnectionException, and findNode throws one for an
 * unknown address.
 */
package org.calnevan.wizard.core.service.node;

import java.util.List;
import java.util.function.Predicate;

import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.core.model.connection.exception.ConnectionException;
import org.calnevan.wizard.core.service.ConnectionService;

/**
 * Sends the messages of a service to the nodes of the connection with the connection id. A request that the node does
 * not answer in time throws a ConnectionException.
 */
public abstract class AbstractNodeRequestService {

    private final ConnectionService connectionService;

    protected AbstractNodeRequestService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    protected void send(String connectionId, byte[] addr, int type, byte... data) {
        // No answer is awaited. The connection is looked up anew on each call, so a disconnect
        // between two calls makes the next one throw.
        connectionService.find(connectionId).send(addr, type, data);
    }

    protected CalnevanMessageInterface request(String connectionId, byte[] addr, int type, int responseType,
        byte... data) {
        // The single-answer form passes one response type and a predicate that always answers
        // false, and get(0) takes the first answer from the list.
        return request(connectionId, addr, type, data, new int[] { responseType }, answer -> false).get(0);
    }

    protected List<CalnevanMessageInterface> request(String connectionId, byte[] addr, int type, byte[] data,
        int[] responseTypes, Predicate<CalnevanMessageInterface> moreAnswers) {
        try {
            // The connection is looked up again here, so each request goes to the connection
            // registered under the id at that moment.
            return connectionService.find(connectionId).request(addr, type, data, responseTypes, moreAnswers);
        }
        catch (ProtocolException ex) {
            // The ProtocolException is kept as the cause; the message names the connection but not
            // the node address.
            throw new ConnectionException("The request to the node failed: " + connectionId, ex);
        }
    }

    /**
     * @return the node of the connection with the address
     * @throws ConnectionException
     *             if the connection has no node with the address
     */
    protected NodeInterface findNode(String connectionId, byte[] addr) {
        // The lookup goes through the connection's node provider; a connection that is not open
        // throws from find before the address is checked.
        NodeInterface node = connectionService.find(connectionId).getNodeProvider().findNodeByAddress(addr);
        if (node == null) {
            throw new ConnectionException("No node available with address: " + NodeUtils.formatAddress(addr));
        }
        return node;
    }
}
