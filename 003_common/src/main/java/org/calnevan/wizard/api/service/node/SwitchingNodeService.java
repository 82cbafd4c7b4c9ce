package org.calnevan.wizard.api.service.node;

import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.SwitchingNodeInterface;

/**
 * Sends the commands of a node with accessories.
 */
public interface SwitchingNodeService {

    void setAccessoryAspect(String connectionId, SwitchingNodeInterface node, Accessory accessory, int aspect);
}
