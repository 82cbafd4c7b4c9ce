package org.calnevan.wizard.simulation.client.view;

import com.vlsolutions.swing.docking.Dockable;

import org.calnevan.jbidibc.simulation.SimulatorNode;

/**
 * The dockable panel of a simulated node.
 */
public interface SimulationNodePanel extends Dockable {

    /**
     * Builds the components for the simulator of the node.
     */
    void createComponents(SimulatorNode simulator);

    /**
     * Stops the panel: it drops its subscriptions and tells its container to close it.
     */
    void stop();
}
