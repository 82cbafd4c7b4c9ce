/*
 * Carries out the node functions of scripts against the nodes of one connection, which is looked
 * up again by its id on every call. Nodes are resolved from their unique id through the
 * connection's node provider. Each CV or string access goes through the node service, which
 * answers the values the node reports. A write counts as done only when that answer equals what
 * was sent; otherwise an IllegalStateException ends the command. getNodes picks the unique ids a
 * command runs on, optionally filtered by vendor and product id.
 */
package org.calnevan.wizard.common.script.node;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.core.node.ConfigurationVariable;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.core.service.ConnectionService;

/**
 * The node functions of scripts on the nodes of a connection: the selected node, or all nodes of the connection.
 */
public class ConnectionNodeScripting implements NodeScripting {

    private final ConnectionService connectionService;

    private final NodeService nodeService;

    /**
     * The connection is held only by id; connection() resolves it through the connection service
     * on each use.
     */
    private final String connectionId;

    /**
     * Asked on every call, so the current selection is used rather than the one at construction
     * time.
     */
    private final Supplier<NodeInterface> selectedNode;

    /**
     * @param selectedNode
     *            gives the selected node, or null if none is selected
     */
    public ConnectionNodeScripting(final ConnectionService connectionService, final NodeService nodeService,
        final String connectionId, final Supplier<NodeInterface> selectedNode) {
        this.connectionService = connectionService;
        this.nodeService = nodeService;
        this.connectionId = connectionId;
        this.selectedNode = selectedNode;
    }

    protected CalnevanConnection connection() {
        return connectionService.find(connectionId);
    }

    /**
     * Throws IllegalStateException instead of returning null, so callers always get a node.
     */
    protected NodeInterface getSelectedNode() {
        NodeInterface node = selectedNode.get();
        if (node == null) {
            throw new IllegalStateException("No node selected.");
        }
        return node;
    }

    /**
     * Searches the connection's current node list in order and takes the first node with the
     * unique id. When no node has it, the IllegalStateException shows the id as formatted by
     * ByteUtils.
     */
    protected NodeInterface findNode(long uniqueId) {
        return connection().getNodeProvider().getNodes().stream().filter(node -> node.getUniqueId() == uniqueId)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Node not available: " + ByteUtils.getUniqueIdAsString(uniqueId)));
    }

    @Override
    public List<Long> getNodes(List<Integer> vidPid, boolean allNodes) {
        // With allNodes this is the connection's whole node list; otherwise it is a one-element
        // list of the selected node, which throws if none is selected.
        List<NodeInterface> nodes = allNodes ? connection().getNodeProvider().getNodes() : List.of(getSelectedNode());
        // vidPid holds the vendor id at index 0 and the product id at index 1, and both must match
        // what ProductUtils reads from the unique id; a null vidPid keeps every node.
        return nodes.stream().map(NodeInterface::getUniqueId)
            .filter(uniqueId -> vidPid == null || (ProductUtils.getVendorId(uniqueId) == vidPid.get(0)
                && ProductUtils.getPid(uniqueId) == vidPid.get(1)))
            .collect(Collectors.toList());
    }

    @Override
    public void setCv(long uniqueId, int cvNumber, int cvValue) {
        // Both the CV number and the value are sent as decimal strings: setCv(id, 1, 5) sends CV
        // "1" with value "5" and expects "5" back.
        String value = Integer.toString(cvValue);
        List<ConfigurationVariable> answer = nodeService.setConfigVariables(connectionId, findNode(uniqueId),
            List.of(new ConfigurationVariable(Integer.toString(cvNumber), value)), null);
        // Only the first answer entry is checked, matching the single CV that was sent; any other
        // answered value is taken as a failed write.
        if (!value.equals(answer.get(0).getValue())) {
            throw new IllegalStateException(
                String.format("CV %d was not written, the node answered: %s", cvNumber, answer.get(0).getValue()));
        }
    }

    @Override
    public int getCv(long uniqueId, int cvNumber) {
        // Queries a single CV with no value set and takes the value of the first answered entry.
        String value = nodeService.queryConfigVariables(connectionId, findNode(uniqueId),
            List.of(new ConfigurationVariable(Integer.toString(cvNumber), null)), null).get(0).getValue();
        // A null or empty value means the node gave no value. Otherwise the string is parsed as a
        // decimal, so a non-numeric answer throws NumberFormatException.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalStateException(String.format("CV %d is not available.", cvNumber));
        }
        return Integer.parseInt(value);
    }

    @Override
    public void setString(long uniqueId, int namespace, int index, String value) {
        NodeInterface node = findNode(uniqueId);
        // The service returns the string the node stored, which is then compared with the
        // requested value.
        String stored = nodeService.setString(connectionId, node, namespace, index, value);
        if (!value.equals(stored)) {
            throw new IllegalStateException("The string was not written, the node answered: " + stored);
        }
        // Only namespace 0 strings are copied into the node model, and only after the write is
        // confirmed.
        if (namespace == 0) {
            node.getNode().setStoredString(index, stored);
        }
    }
}
