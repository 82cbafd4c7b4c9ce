package org.calnevan.wizard.api.service.node;

import java.util.List;
import java.util.Map;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.port.PortConfigValue;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.Macro;
import org.calnevan.wizard.api.model.SwitchingNodeInterface;
import org.calnevan.wizard.model.ports.GenericPort;
import org.calnevan.wizard.model.ports.Port;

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

    /**
     * Sets the port to its status and waits for the node's port status (or that it does not have the port).
     */
    void setPortStatus(String connectionId, NodeAddress nodeAddress, Port<?> port);

    /**
     * Queries the status of all ports of the node.
     *
     * @return the ports with their statuses
     */
    List<Port<?>> queryAllPorts(String connectionId, NodeAddress nodeAddress);

    /**
     * Queries the status of all ports of a node with the flat port model.
     *
     * @return the ports with their numbers and statuses
     */
    List<GenericPort> queryAllGenericPorts(String connectionId, NodeAddress nodeAddress);

    /**
     * @return the macros of the node
     */
    List<Macro> queryAllMacros(String connectionId, NodeAddress nodeAddress);

    /**
     * Configures the port and waits for the configuration that the node answers.
     *
     * @param portType
     *            the port type, {@code null} in the flat port model
     * @param portModel
     *            the port model, {@code null} for the port model of the node
     */
    void setPortConfig(String connectionId, NodeAddress nodeAddress, LcOutputType portType, int portNumber,
        PortModelEnum portModel, Map<Byte, PortConfigValue<?>> portConfig);
}
