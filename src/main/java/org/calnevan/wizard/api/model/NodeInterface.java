/*
 * The program's view of one bus node. It holds the identity (unique id and address), the user
 * label, and the optional command station, booster, interface and switching functions, each null
 * when absent. It also gives collections of accessories, macros and ports. Implementations supply
 * the reported data. The default methods return empty lists, so a node that exposes nothing still
 * answers every port or macro query with an empty list rather than null.
 */
package org.calnevan.wizard.api.model;

import java.util.Collections;
import java.util.List;

import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.enums.IdentifyState;
import org.calnevan.jbidibc.messages.enums.SysErrorEnum;
import org.calnevan.wizard.model.ports.BacklightPort;
import org.calnevan.wizard.model.ports.InputPort;
import org.calnevan.wizard.model.ports.LightPort;
import org.calnevan.wizard.model.ports.Port;
import org.calnevan.wizard.model.ports.ServoPort;
import org.calnevan.wizard.model.ports.SwitchPairPort;
import org.calnevan.wizard.model.ports.SwitchPort;

/**
 * A node on the bus of a connection.
 */
public interface NodeInterface {

    /**
     * @return the data of the node as the bus reports it
     */
    Node getNode();

    long getUniqueId();

    /**
     * The bus address bytes; message events find their node by comparing these bytes by content.
     */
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
     * Reads the data of the node (features, product name and firmware version) from the node again.
     */
    void refreshNode();

    /**
     * @return the error that the node reported last, {@code null} if it reported none
     */
    SysErrorEnum getErrorState();

    /**
     * @return the reason of the error that the node reported last, {@code null} if it reported none
     */
    String getReasonData();

    /**
     * @param identifyState
     *            the identify state that was requested for the node
     */
    void setIdentifyState(IdentifyState identifyState);

    /**
     * Relies on getAccessories never returning null, as its contract requires; a node without
     * accessories gives false.
     */
    default boolean hasAccessories() {
        return !getAccessories().isEmpty();
    }

    /**
     * @return the macros of the node; none by default
     */
    default List<Macro> getMacros() {
        return Collections.emptyList();
    }

    /**
     * @return the ports of the node that are known, of all types; none by default
     */
    default List<Port<?>> getPorts() {
        // The typed port getters below have their own empty defaults and are not derived from this
        // list, so overriding one does not change the others.
        return Collections.emptyList();
    }

    default List<InputPort> getInputPorts() {
        return Collections.emptyList();
    }

    default List<LightPort> getLightPorts() {
        return Collections.emptyList();
    }

    default List<SwitchPort> getSwitchPorts() {
        return Collections.emptyList();
    }

    default List<SwitchPairPort> getSwitchPairPorts() {
        return Collections.emptyList();
    }

    default List<ServoPort> getServoPorts() {
        return Collections.emptyList();
    }

    default List<BacklightPort> getBacklightPorts() {
        return Collections.emptyList();
    }
}
