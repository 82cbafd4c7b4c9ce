/*
 * Reads the user-given name from node labels and returns null when either the labels or their node
 * label is missing, so callers may pass labels that were never loaded.
 */
package org.calnevan.wizard.common.labels;

import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;

public final class CalnevanLabelUtils {

    private CalnevanLabelUtils() {
    }

    /**
     * @return the name the user gave the node, or {@code null} if there is none
     */
    public static String getNodeLabel(final NodeLabels nodeLabels) {
        if (nodeLabels == null || nodeLabels.getNodeLabel() == null) {
            return null;
        }
        return nodeLabels.getNodeLabel().getUserName();
    }
}
