package org.calnevan.wizard.api.utils;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.wizard.api.model.NodeInterface;

/**
 * Converts nodes to the address form that the services take.
 */
public final class JsonNodeUtils {

    private JsonNodeUtils() {
    }

    public static NodeAddress prepareNodeAddress(NodeInterface node) {
        return new NodeAddress(node.getAddr(), node.getUniqueId());
    }
}
