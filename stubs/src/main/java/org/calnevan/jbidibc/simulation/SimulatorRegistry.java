// Stands in for the protocol library's registry of the simulators of a simulated bus, by node address.
package org.calnevan.jbidibc.simulation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimulatorRegistry {

    private final Map<String, SimulatorNode> simulators = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * @param nodeAddress
     *            the address in the text form of NodeUtils.formatAddress
     */
    public void register(String nodeAddress, SimulatorNode simulator) {
        simulators.put(nodeAddress, simulator);
    }

    /**
     * @return the simulator or {@code null} if none has the address
     */
    public SimulatorNode getSimulator(String nodeAddress) {
        return simulators.get(nodeAddress);
    }

    /**
     * @return the simulators in the order they were registered
     */
    public Collection<SimulatorNode> getSimulators() {
        synchronized (simulators) {
            return List.copyOf(simulators.values());
        }
    }
}
