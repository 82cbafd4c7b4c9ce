package org.calnevan.wizard.api.service.node;

import org.calnevan.wizard.api.model.BoosterNodeInterface;
import org.calnevan.wizard.model.status.BoosterStatus;

/**
 * Sends the commands of a booster node.
 */
public interface BoosterService {

    /**
     * Switches the track voltage on or off.
     */
    void setBoosterState(String connectionId, BoosterNodeInterface node, BoosterStatus boosterStatus);
}
