package org.calnevan.wizard.core.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The nodes of one connection, in the order the connection found them.
 */
public class CalnevanNodeProvider implements NodeProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanNodeProvider.class);

    private final String connectionId;

    private final List<NodeInterface> nodes = new CopyOnWriteArrayList<>();

    public CalnevanNodeProvider(String connectionId) {
        this.connectionId = connectionId;
    }

    @Override
    public List<NodeInterface> getNodes() {
        return List.copyOf(nodes);
    }

    @Override
    public void addNode(NodeInterface node) {
        LOGGER.info("Add node to connection {}: {}", connectionId, node);
        nodes.add(node);
    }

    @Override
    public void removeAllNodes() {
        LOGGER.info("Remove all nodes of connection: {}", connectionId);
        nodes.clear();
    }
}
