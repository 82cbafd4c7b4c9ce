/*
 * Pairs a node with the list of its accessory entries. The list is stored as passed, and toString
 * reports only the number of entries.
 */
package org.calnevan.wizard.nodes.client.model;

import java.util.List;

import org.calnevan.wizard.api.model.NodeInterface;

/**
 * A node with its accessories as the nodes client shows them.
 */
public class AccessoryNode {

    private final NodeInterface node;

    private final List<NodesAccessoryAspect> accessories;

    public AccessoryNode(NodeInterface node, List<NodesAccessoryAspect> accessories) {
        this.node = node;
        this.accessories = accessories;
    }

    public NodeInterface getNode() {
        return node;
    }

    public List<NodesAccessoryAspect> getAccessories() {
        return accessories;
    }

    @Override
    public String toString() {
        return "AccessoryNode[node=" + node + ", accessories=" + accessories.size() + "]";
    }
}
