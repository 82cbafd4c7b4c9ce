/*
 * Base for the panels of simulated nodes: it keeps the node the panel was made for and returns
 * contentPanel as the dockable's component. isMatchingAddress compares a text address with that
 * node's address.
 */
package org.calnevan.wizard.simulation.client.view.panel;

import java.awt.Component;

import javax.swing.JPanel;

import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.simulation.client.view.SimulationNodePanel;

/**
 * Base of the panels of simulated nodes: the node and the content panel that createComponents builds.
 */
public abstract class AbstractSimulatorNodePanel implements SimulationNodePanel {

    private final NodeInterface node;

    /**
     * Stays null until createComponents assigns it, so getComponent returns null before then.
     */
    protected JPanel contentPanel;

    protected AbstractSimulatorNodePanel(NodeInterface node) {
        this.node = node;
    }

    public NodeInterface getNode() {
        return node;
    }

    /**
     * @param nodeAddress
     *            an address in the text form of NodeUtils.formatAddress
     * @return {@code true} if it is the address of the panel's node
     */
    protected boolean isMatchingAddress(String nodeAddress) {
        // The node's address is formatted on each call and compared as text; a null argument gives
        // false.
        return NodeUtils.formatAddress(node.getAddr()).equals(nodeAddress);
    }

    @Override
    public Component getComponent() {
        return contentPanel;
    }
}
