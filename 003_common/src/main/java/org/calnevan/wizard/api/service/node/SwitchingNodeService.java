package org.calnevan.wizard.api.service.node;

import java.util.List;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.SwitchingNodeInterface;

/**
 * The requests to the accessories and ports of the nodes of a connection. A request that the node does not answer in
 * time throws an unchecked exception.
 */
public interface SwitchingNodeService {

    /**
     * Sets the aspect of the accessory and waits for the node's accessory state, which the accessory takes.
     */
    void setAccessoryAspect(String connectionId, SwitchingNodeInterface node, Accessory accessory, int aspect);

    /**
     * Queries the state of each accessory of the node.
     *
     * @return the accessories of the node with their states
     */
    List<Accessory> queryAllAccessories(String connectionId, NodeAddress nodeAddress);
}
