package org.calnevan.wizard.api.utils;

import java.util.List;

import org.calnevan.wizard.model.ports.FeedbackPort;
import org.calnevan.wizard.model.ports.GenericPort;

/**
 * Finds ports in lists by their numbers.
 */
public final class PortListUtils {

    private PortListUtils() {
    }

    /**
     * @return the port or {@code null} if no port has the number
     */
    public static GenericPort findGenericPortByPortNumber(List<GenericPort> ports, int portNumber) {
        return ports.stream().filter(port -> port.getPortNumber() == portNumber).findFirst().orElse(null);
    }

    /**
     * @return the port or {@code null} if no port has the number
     */
    public static FeedbackPort findPortByPortNumber(List<FeedbackPort> ports, int portNumber) {
        return ports.stream().filter(port -> port.getId() == portNumber).findFirst().orElse(null);
    }
}
