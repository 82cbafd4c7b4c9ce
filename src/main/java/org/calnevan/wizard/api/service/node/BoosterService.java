package org.calnevan.wizard.api.service.node;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.wizard.api.model.BoosterNodeInterface;
import org.calnevan.wizard.model.status.BoosterStatus;

/**
 * The requests to the boosters of a connection. A request that the node does not answer in time throws an unchecked
 * exception.
 */
public interface BoosterService {

    /**
     * Switches the booster on or off and waits for the state it answers, which its node takes.
     */
    void setBoosterState(String connectionId, NodeAddress nodeAddress, BoosterStatus status);

    /**
     * Switches the booster on or off and waits for the state it answers, which its node takes.
     */
    void setBoosterState(String connectionId, BoosterNodeInterface node, BoosterStatus status);

    /**
     * Queries the state; the node takes the answer.
     */
    void queryBoosterState(String connectionId, NodeAddress nodeAddress);
}
