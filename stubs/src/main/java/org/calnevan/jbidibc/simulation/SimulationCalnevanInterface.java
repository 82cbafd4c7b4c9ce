// Stands in for the protocol library's simulated bus interface: a bus interface whose nodes are simulators.
package org.calnevan.jbidibc.simulation;

import org.calnevan.jbidibc.core.CalnevanInterface;

public interface SimulationCalnevanInterface extends CalnevanInterface {

    SimulatorRegistry getSimulatorRegistry();
}
