package org.calnevan.wizard.api.model;

import java.util.List;

import org.calnevan.jbidibc.messages.enums.ClassIdEnum;

/**
 * The nodes of a connection.
 */
public interface NodeProvider {

    List<NodeInterface> getNodes();

    void addNode(NodeInterface node);

    void removeAllNodes();

    /**
     * @return the node or {@code null} if no node has the address
     */
    NodeInterface findNodeByAddress(byte[] address);

    /**
     * @return the node or {@code null} if no node has the unique id
     */
    NodeInterface findNodeByUniqueId(long uniqueId);

    /**
     * @return the nodes of the class
     */
    List<NodeInterface> findNodesByClass(ClassIdEnum classId);
}
