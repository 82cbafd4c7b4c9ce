/*
 * Finds a node by unique id with a linear stream scan; with duplicate ids, the first node in
 * iteration order wins.
 */
package org.calnevan.wizard.utils;

import java.util.Collection;

import org.calnevan.wizard.api.model.NodeInterface;

public final class NodeUtils {

    private NodeUtils() {
    }

    /**
     * @return the node with the unique id, or {@code null} if there is none
     */
    public static NodeInterface findNodeByUuid(final Collection<NodeInterface> nodes, final Long uniqueId) {
        // equals is called on uniqueId, so a null uniqueId throws NullPointerException once a node
        // is tested, while a node with a null id simply does not match.
        return nodes.stream().filter(node -> uniqueId.equals(node.getUniqueId())).findFirst().orElse(null);
    }
}
