package org.calnevan.wizard.core.service;

import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.wizard.api.model.BoosterNodeInterface;
import org.calnevan.wizard.api.service.node.BoosterService;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sends the commands of a booster node on its connection.
 */
@Service
public class DefaultBoosterService implements BoosterService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBoosterService.class);

    private final ConnectionService connectionService;

    public DefaultBoosterService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void setBoosterState(String connectionId, BoosterNodeInterface node, BoosterStatus boosterStatus) {
        LOGGER.info("Set the booster state: {}, node: {}", boosterStatus, node);
        connectionService.find(connectionId).sendMessage(node.getNode().getAddr(),
            BoosterStatus.isOffState(boosterStatus) ? MessageTypes.MSG_BOOST_OFF : MessageTypes.MSG_BOOST_ON);
    }
}
