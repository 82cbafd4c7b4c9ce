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
     * @return the nodes whose unique id has the class
     */
    List<NodeInterface> findNodesByClass(ClassIdEnum classId);

    /**
     * @return the node or {@code null}
     */
    NodeInterface findNodeByUniqueId(long uniqueId);

    /**
     * @return the node or {@code null}
     */
    NodeInterface findNodeByAddress(byte[] addr);

    /**
     * Subscribes to the nodes added later.
     */
    Disposable subscribeNodeListChanges(Consumer<NodeUpdate> onNext, Consumer<Throwable> onError);
}
