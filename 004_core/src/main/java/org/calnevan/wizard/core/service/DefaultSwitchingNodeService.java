package org.calnevan.wizard.core.service;

import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.SwitchingNodeInterface;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sends the commands of a node with accessories on its connection.
 */
@Service
public class DefaultSwitchingNodeService implements SwitchingNodeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSwitchingNodeService.class);

    private final ConnectionService connectionService;

    public DefaultSwitchingNodeService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void setAccessoryAspect(String connectionId, SwitchingNodeInterface node, Accessory accessory,
        int aspect) {
        LOGGER.info("Set accessory {} of node {} to aspect {}.", accessory, node.getNode(), aspect);
        connectionService.find(connectionId).sendMessage(node.getNode().getAddr(), MessageTypes.MSG_ACCESSORY_SET,
            accessory.getId().byteValue(), (byte) aspect);
    }
}
