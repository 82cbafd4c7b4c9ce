package org.calnevan.wizard.api.model;

import java.util.List;

import org.calnevan.jbidibc.messages.Node;

/**
 * A node on the bus of a connection.
 */
public interface NodeInterface {

    /**
     * @return the data of the node as the bus reports it
     */
    Node getNode();

    long getUniqueId();

    byte[] getAddr();

    /**
     * @return the interface function of the node, or {@code null} if the node is no interface
     */
    InterfaceNodeInterface getInterfaceNode();

    /**
     * @return the name the user gave the node, or {@code null}
     */
    String getLabel();

    void setLabel(String label);

    /**
     * @return the command station function of the node, or {@code null} if the node has none
     */
    CommandStationNodeInterface getCommandStationNode();

    /**
     * @return the booster function of the node, or {@code null} if the node has none
     */
    BoosterNodeInterface getBoosterNode();

    /**
     * @return the switching function of the node (ports and accessories), or {@code null} if the node has none
     */
    SwitchingNodeInterface getSwitchingNode();

    /**
     * @return the accessories of the node, empty if it has none
     */
    List<Accessory> getAccessories();

    /**
     * Reads the data of the node (features and product name) from the node again.
     */
    void refreshNode();
}
