/*
 * Keeps the nodes of one connection and finds them by address, by unique id, by the 5-byte id
 * without its class bytes, by class, or by parent node. The single-node finders return null when
 * nothing matches rather than throwing. Nodes added later reach subscribers as NodeUpdate
 * notifications through a subscription with next and error callbacks.
 */
package org.calnevan.wizard.api.model;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

import org.calnevan.jbidibc.messages.enums.ClassIdEnum;
import org.calnevan.wizard.api.notification.NodeUpdate;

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

    /**
     * @return the nodes below the node, in a new list
     */
    List<NodeInterface> findSubNodes(NodeInterface node);

    /**
     * @param uniqueId
     *            the unique id without the class bytes (5 bytes)
     * @return the node or {@code null} if no node has the unique id
     */
    NodeInterface findNodeByUniqueIdWithoutClass(byte[] uniqueId);

    /**
     * Subscribes to the nodes added later.
     */
    Disposable subscribeNodeListChanges(Consumer<NodeUpdate> onNext, Consumer<Throwable> onError);
}
