/*
 * Keeps the nodes of one connection in a thread-safe list and answers lookups on that list by
 * address, unique id, class or parent node. Each added node is also announced to subscribers as an
 * ADD node update. Clearing the list sends no update. Readers get copies or filtered lists, so
 * changes made later never show up in a result they already hold.
 */
package org.calnevan.wizard.core.model;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.calnevan.jbidibc.messages.enums.ClassIdEnum;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.notification.NodeUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * The nodes of one connection, in the order the connection found them.
 */
public class CalnevanNodeProvider implements NodeProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanNodeProvider.class);

    private final String connectionId;

    /**
     * Copy-on-write allows lookups on other threads to iterate the list while the connection keeps
     * adding nodes.
     */
    private final List<NodeInterface> nodes = new CopyOnWriteArrayList<>();

    /**
     * Is serialized, so addNode may be called from several threads while the subscribers still get
     * one update at a time.
     */
    private final Subject<NodeUpdate> subjectNodeListChanges = PublishSubject.<NodeUpdate> create().toSerialized();

    public CalnevanNodeProvider(String connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * @param applicationEventPublisher
     *            the program's event publisher, which the gateway hands over; the provider publishes no events
     */
    public CalnevanNodeProvider(String connectionId, ApplicationEventPublisher applicationEventPublisher) {
        this(connectionId);
    }

    @Override
    public List<NodeInterface> getNodes() {
        // Returns an immutable snapshot, and the caller can't change the provider's list through
        // it.
        return List.copyOf(nodes);
    }

    @Override
    public void addNode(NodeInterface node) {
        LOGGER.info("Add node to connection {}: {}", connectionId, node);
        // Adds to the list before sending the update, so a subscriber that looks the node up from
        // within its callback finds it.
        nodes.add(node);
        subjectNodeListChanges.onNext(new NodeUpdate(NodeUpdate.NodeAction.ADD, node));
    }

    @Override
    public void removeAllNodes() {
        LOGGER.info("Remove all nodes of connection: {}", connectionId);
        // Sends no node update, so subscribers that need to know about the removal must watch the
        // connection itself.
        nodes.clear();
    }

    @Override
    public NodeInterface findNodeByAddress(byte[] address) {
        // Compares the address bytes, so a different array with the same content still matches.
        // Returns the first match in insertion order, or null if there is none.
        return nodes.stream().filter(node -> Arrays.equals(node.getAddr(), address)).findFirst().orElse(null);
    }

    @Override
    public NodeInterface findNodeByUniqueId(long uniqueId) {
        // Returns the first node with exactly this unique id, or null if none has it.
        return nodes.stream().filter(node -> node.getUniqueId() == uniqueId).findFirst().orElse(null);
    }

    @Override
    public List<NodeInterface> findNodesByClass(ClassIdEnum classId) {
        // Decides by the class bits of each node's unique id. Always returns a new list, which is
        // empty when nothing matches.
        return nodes.stream().filter(node -> NodeUtils.hasClass(node.getUniqueId(), classId))
            .collect(Collectors.toList());
    }

    @Override
    public List<NodeInterface> findSubNodes(NodeInterface node) {
        return nodes.stream().filter(candidate -> NodeUtils.isSubNode(node.getAddr(), candidate.getAddr()))
            .collect(Collectors.toList());
    }

    @Override
    public NodeInterface findNodeByUniqueIdWithoutClass(byte[] uniqueId) {
        // Matches the given bytes against each node's unique id with the class part taken off, so
        // nodes of different classes that share the rest of the id would all match. Only the first
        // is returned.
        return nodes.stream()
            .filter(node -> Arrays.equals(NodeUtils.getTargetModeUniqueId(node.getUniqueId()), uniqueId)).findFirst()
            .orElse(null);
    }

    @Override
    public Disposable subscribeNodeListChanges(Consumer<NodeUpdate> onNext, Consumer<Throwable> onError) {
        // As a PublishSubject, the subject sends only the updates that come after subscribing.
        // Nodes added earlier must be read with getNodes.
        return subjectNodeListChanges.subscribe(onNext, onError);
    }
}
