package org.calnevan.wizard.client.common.view;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.common.labels.CalnevanLabelUtils;

/**
 * The name of a node as the views show it.
 */
public final class CalnevanNodeNameUtils {

    private CalnevanNodeNameUtils() {
    }

    /**
     * @param useProductName take the product name of the node when the user gave the node no name
     * @param appendUniqueId append the unique id of the node to the name
     */
    public static NodeLabelData prepareLabel(final NodeInterface node, final NodeLabels nodeLabels,
        boolean useProductName, boolean appendUniqueId) {
        String label = CalnevanLabelUtils.getNodeLabel(nodeLabels);
        if (StringUtils.isBlank(label) && useProductName) {
            label = node.getNode().getStoredString(0);
        }
        if (appendUniqueId) {
            label = StringUtils.defaultString(label) + " (" + ByteUtils.getUniqueIdAsString(node.getUniqueId()) + ")";
        }
        return new NodeLabelData(label);
    }

    public static class NodeLabelData {

        private final String nodeLabel;

        public NodeLabelData(String nodeLabel) {
            this.nodeLabel = nodeLabel;
        }

        public String getNodeLabel() {
            return nodeLabel;
        }
    }
}
