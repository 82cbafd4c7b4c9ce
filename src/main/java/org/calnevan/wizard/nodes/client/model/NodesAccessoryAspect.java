/*
 * Holds one accessory of a node together with a list of its aspects and a separate aspect total.
 * The class only stores and hands out what it is given.
 */
package org.calnevan.wizard.nodes.client.model;

import java.util.List;

import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.AccessoryAspect;
import org.calnevan.wizard.api.model.NodeInterface;

/**
 * An accessory of a node with its aspects.
 */
public class NodesAccessoryAspect {

    private final NodeInterface node;

    private final Accessory accessory;

    /**
     * Kept apart from the aspects list, so it is not derived from aspects.size() and the two need
     * not match.
     */
    private final int totalAspects;

    private final List<AccessoryAspect> aspects;

    public NodesAccessoryAspect(NodeInterface node, Accessory accessory, int totalAspects,
        List<AccessoryAspect> aspects) {
        this.node = node;
        this.accessory = accessory;
        this.totalAspects = totalAspects;
        // The list reference is stored as given, so later changes the caller makes to that list
        // show through getAspects.
        this.aspects = aspects;
    }

    public NodeInterface getNode() {
        return node;
    }

    public Accessory getAccessory() {
        return accessory;
    }

    public int getTotalAspects() {
        return totalAspects;
    }

    public List<AccessoryAspect> getAspects() {
        return aspects;
    }
}
