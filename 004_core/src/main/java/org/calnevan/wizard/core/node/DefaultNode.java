package org.calnevan.wizard.core.node;

import java.util.Arrays;

import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.InterfaceNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;

/**
 * A node of a connection. The node at the root address is the interface of the connection.
 */
public class DefaultNode implements NodeInterface {

    private final Node node;

    private final InterfaceNodeInterface interfaceNode;

    public DefaultNode(Node node) {
        this.node = node;
        this.interfaceNode = Arrays.equals(node.getAddr(), Node.ROOTNODE_ADDR) ? new InterfaceNode(this) : null;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public long getUniqueId() {
        return node.getUniqueId();
    }

    @Override
    public byte[] getAddr() {
        return node.getAddr();
    }

    @Override
    public InterfaceNodeInterface getInterfaceNode() {
        return interfaceNode;
    }

    @Override
    public String toString() {
        return "DefaultNode[addr=" + NodeUtils.formatAddress(getAddr()) + ", uniqueId="
            + ByteUtils.getUniqueIdAsString(getUniqueId()) + "]";
    }
}
