/*
 * Looks up labels by index: an accessory label in the node's labels, then an aspect label within
 * it. Each is a linear search that returns the first match, or null.
 */
package org.calnevan.wizard.common.labels;

import org.calnevan.jbidibc.core.schema.bidibbase.BaseLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.AccessoryLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;

public final class AccessoryLabelUtils {

    private AccessoryLabelUtils() {
    }

    /**
     * @return the label of the accessory with the index, or {@code null} if there is none
     */
    public static AccessoryLabel getAccessoryLabel(final NodeLabels nodeLabels, int accessoryIndex) {
        // Node labels without an accessory list give null rather than an exception; the nodeLabels
        // argument itself must not be null.
        if (nodeLabels.getAccessoryLabels() == null) {
            return null;
        }
        return nodeLabels
            .getAccessoryLabels().getAccessoryLabel().stream().filter(label -> label.getIndex() == accessoryIndex)
            .findFirst().orElse(null);
    }

    /**
     * @return the label of the aspect with the index, or {@code null} if there is none
     */
    public static BaseLabel getAccessoryAspectLabel(final AccessoryLabel accessoryLabel, int aspectIndex) {
        return accessoryLabel
            .getAspectLabel().stream().filter(label -> label.getIndex() == aspectIndex).findFirst().orElse(null);
    }
}
