// Stands in for the protocol library's PortModelEnum: whether a node addresses its ports by type and number or by
// one flat number.
package org.calnevan.jbidibc.messages.enums;

import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.Node;

public enum PortModelEnum {
    type, flat;

    /**
     * The feature whose value, when above 0, says that the node uses the flat port model.
     */
    public static final int FEATURE_CTRL_PORT_FLAT_MODEL = 70;

    public static PortModelEnum getPortModel(Node node) {
        return node.getFeatures().stream().filter(feature -> feature.getType() == FEATURE_CTRL_PORT_FLAT_MODEL)
            .mapToInt(Feature::getValue).anyMatch(value -> value > 0) ? flat : type;
    }
}
