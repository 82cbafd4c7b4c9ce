/*
 * Adds to a proxy node a counter of node table indexes handed to the guest, restarted at 0 by a
 * reset.
 */
package org.calnevan.wizard.gateway.model.node;

import org.calnevan.jbidibc.messages.Node;

/**
 * The interface node of the bus connection as a guest sees it: it also keeps the guest's place in its node table.
 */
public class ProxyInterfaceNode extends ProxyNode {

    private int subNodeIndex;

    public ProxyInterfaceNode(final Node node) {
        super(node);
    }

    public void resetSubNodeIndex() {
        subNodeIndex = 0;
    }

    /**
     * @return the index of the next node table entry to hand out; the index moves on
     */
    public int getNextSubNodeIndex() {
        // Post-increment: after a reset the calls return 0, 1, 2.
        return subNodeIndex++;
    }
}
