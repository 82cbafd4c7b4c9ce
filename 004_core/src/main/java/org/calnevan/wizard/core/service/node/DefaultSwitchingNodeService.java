package org.calnevan.wizard.core.service.node;

import java.util.List;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.jbidibc.messages.AccessoryState;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.SwitchingNodeInterface;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.core.service.ConnectionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DefaultSwitchingNodeService extends AbstractNodeRequestService implements SwitchingNodeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSwitchingNodeService.class);

    public DefaultSwitchingNodeService(ConnectionService connectionService) {
        super(connectionService);
    }

    @Override
    public void setAccessoryAspect(String connectionId, SwitchingNodeInterface node, Accessory accessory, int aspect) {
        LOGGER.info("Set the accessory: {}, aspect: {}", accessory, aspect);
        // the connection gives the answered state to the accessory of the node, here it goes to the one given too
        byte[] answer = request(connectionId, node.getNode().getAddr(), MessageTypes.MSG_ACCESSORY_SET,
            MessageTypes.MSG_ACCESSORY_STATE, accessory.getId().byteValue(), (byte) aspect).getData();
        accessory.setAccessoryState(new AccessoryState(answer));
    }

    @Override
    public List<Accessory> queryAllAccessories(String connectionId, NodeAddress nodeAddress) {
        NodeInterface node = findNode(connectionId, nodeAddress.getAddress());
        for (Accessory accessory : node.getAccessories()) {
            request(connectionId, node.getAddr(), MessageTypes.MSG_ACCESSORY_GET, MessageTypes.MSG_ACCESSORY_STATE,
                accessory.getId().byteValue());
        }
        return node.getAccessories();
    }
}
