package org.calnevan.wizard.core.node;

import java.lang.ref.WeakReference;

import org.calnevan.wizard.api.model.InterfaceNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;

public class InterfaceNode implements InterfaceNodeInterface {
    // weak reference so the interface does not keep the node alive
    private final WeakReference<NodeInterface> parent;

    public InterfaceNode(final NodeInterface parent) {
        this.parent = new WeakReference<NodeInterface>(parent);
    }

    @Override
    public NodeInterface getNode() {
        // Returns null once the node has been garbage collected, so callers must check before use.
        return this.parent.get();
    }
}
