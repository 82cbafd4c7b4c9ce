/*
 * Marks that a node has the switching function and leads back to that node through a weak
 * reference. getNode returns null once the node has been collected.
 */
package org.calnevan.wizard.core.node;

import java.lang.ref.WeakReference;

import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.SwitchingNodeInterface;

/**
 * The switching function of a node.
 */
public class SwitchingNode implements SwitchingNodeInterface {
    // weak reference so the function does not keep the node alive
    private final WeakReference<NodeInterface> parent;

    public SwitchingNode(final NodeInterface parent) {
        this.parent = new WeakReference<>(parent);
    }

    @Override
    public NodeInterface getNode() {
        return parent.get();
    }
}
