/*
 * Pairs a node with the kind of change to the node list, both final and set once.
 */
package org.calnevan.wizard.api.notification;

import org.calnevan.wizard.api.model.NodeInterface;

/**
 * A change of the node list of a connection.
 */
public class NodeUpdate {

    /**
     * Only adding and updating; this type has no removal action.
     */
    public enum NodeAction {
        ADD, UPDATE;
    }

    private final NodeAction nodeAction;

    private final NodeInterface node;

    public NodeUpdate(NodeAction nodeAction, NodeInterface node) {
        this.nodeAction = nodeAction;
        this.node = node;
    }

    public NodeAction getNodeAction() {
        return nodeAction;
    }

    public NodeInterface getNode() {
        return node;
    }

    @Override
    public String toString() {
        return "NodeUpdate[nodeAction=" + nodeAction + ", node=" + node + "]";
    }
}
