package org.calnevan.wizard.api.model.connection;

import org.calnevan.jbidibc.simulation.SimulatorNode;

/**
 * A connection to a simulated bus.
 */
public interface SimulationCalnevanConnection extends CalnevanConnection {

    /**
     * @param nodeAddress
     *            the node address in the text form of NodeUtils.formatAddress
     */
    SimulatorNode getSimulator(String nodeAddress);
}
