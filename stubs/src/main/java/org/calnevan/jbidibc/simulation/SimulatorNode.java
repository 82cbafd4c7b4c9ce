// Stands in for the protocol library's simulated node. An implementation has a public constructor
// (byte[] addr, long uniqueId) and is found by its CalnevanNodeSimulator annotation.
package org.calnevan.jbidibc.simulation;

import java.util.function.Consumer;

import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;

public interface SimulatorNode {

    byte[] getAddr();

    long getUniqueId();

    /**
     * @return the feature or {@code null} if the node does not have it
     */
    Feature getFeature(int number);

    /**
     * Starts the node when the bus opens.
     *
     * @param registry
     *            the simulators of the bus
     * @param sender
     *            sends a message of the node to the host
     */
    void start(SimulatorRegistry registry, Consumer<CalnevanMessageInterface> sender);

    void stop();

    /**
     * Handles a message of the host to this node; answers go through the sender.
     */
    void processRequest(CalnevanMessageInterface request);

    /**
     * Publishes the status of each of its ports of the class on the EventBus.
     */
    void queryStatus(Class<?> portClass);
}
