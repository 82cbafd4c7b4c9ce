/*
 * Switches a booster on or off and queries its state. It sends the matching booster message to the
 * node and waits for a booster status answer. A node can be named by its address or by its booster
 * function, and both forms end in the same request.
 */
package org.calnevan.wizard.core.service.node;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.wizard.api.model.BoosterNodeInterface;
import org.calnevan.wizard.api.service.node.BoosterService;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DefaultBoosterService extends AbstractNodeRequestService implements BoosterService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBoosterService.class);

    public DefaultBoosterService(ConnectionService connectionService) {
        super(connectionService);
    }

    @Override
    public void setBoosterState(String connectionId, NodeAddress nodeAddress, BoosterStatus status) {
        setState(connectionId, nodeAddress.getAddress(), status);
    }

    @Override
    public void setBoosterState(String connectionId, BoosterNodeInterface node, BoosterStatus status) {
        // getNode is null once the node has been collected, so this form needs the node to still
        // be alive.
        setState(connectionId, node.getNode().getAddr(), status);
    }

    /**
     * Only ON sends the on message; every other status, null included, sends the off message. The
     * status answer is awaited but its content is not used here.
     */
    private void setState(String connectionId, byte[] addr, BoosterStatus status) {
        LOGGER.info("Set the booster state: {}", status);
        // the connection gives the answered state to the node
        request(connectionId, addr, status == BoosterStatus.ON ? MessageTypes.MSG_BOOST_ON : MessageTypes.MSG_BOOST_OFF,
            MessageTypes.MSG_BOOST_STAT);
    }

    @Override
    public void queryBoosterState(String connectionId, NodeAddress nodeAddress) {
        // The answer is discarded here, so callers read the result from the booster node's state
        // or its subscription.
        request(connectionId, nodeAddress.getAddress(), MessageTypes.MSG_BOOST_QUERY, MessageTypes.MSG_BOOST_STAT);
    }
}
