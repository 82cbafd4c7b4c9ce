package org.calnevan.wizard.api.model;

import org.calnevan.jbidibc.messages.Node;

/**
 * A node on the bus of a connection.
 */
public interface NodeInterface {

    /**
     * @return the data of the node as the bus reports it
     */
    Node getNode();

    long getUniqueId();

    byte[] getAddr();

    /**
     * @return the interface function of the node, or {@code null} if the node is no interface
     */
    InterfaceNodeInterface getInterfaceNode();
}
