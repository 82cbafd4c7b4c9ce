/*
 * Keeps per-node iteration state for one unique id: a cursor over a sorted sub-node list and a
 * separate feature counter. setSubNodes stores a sorted copy, and getNextSubNode hands entries out
 * in that order while advancing the tab index. setSubNodes leaves the tab index unchanged, so the
 * setter is how the cursor restarts.
 */
package org.calnevan.wizard.localhost;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalnevanNodeContainer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanNodeContainer.class);

    private final Long uniqueId;

    private int currentNodeTabIndex;

    private int currentFeatureIndex;

    private List<NodeInterface> subNodes;

    public CalnevanNodeContainer(Long uniqueId) {
        this.uniqueId = uniqueId;

        LOGGER.info("Create CalnevanNodeContainer for uniqueId: {}", ByteUtils.formatHexUniqueId(this.uniqueId));
    }

    public void setCurrentNodeTabIndex(int currentNodeTabIndex) {
        this.currentNodeTabIndex = currentNodeTabIndex;
    }

    public int getCurrentNodeTabIndex() {
        return currentNodeTabIndex;
    }

    public void setSubNodes(List<NodeInterface> subNodes) {
        // Copying lets the sort below reorder only this container's list, not the caller's.
        this.subNodes = new LinkedList<>(subNodes);

        // sort the subnodes by their first address byte
        Collections.sort(this.subNodes, new Comparator<NodeInterface>() {

            @Override
            public int compare(NodeInterface o1, NodeInterface o2) {
                // Collections.sort is stable, so first bytes 3, 1, 3 give 1, 3, 3 with the two 3s
                // kept in input order.
                return o1.getAddr()[0] < o2.getAddr()[0] ? -1 : (o1.getAddr()[0] == o2.getAddr()[0] ? 0 : 1);
            }
        });

        LOGGER.info("Set the subNodes: {}", this.subNodes);
    }

    public List<NodeInterface> getSubNodes() {
        return this.subNodes;
    }

    public void clearSubNodes() {
        // While cleared, getNextSubNode returns null without moving the cursor.
        this.subNodes = null;
    }

    public NodeInterface getNextSubNode() {
        LOGGER.info("Get next subnode for uniqueId: {}, currentNodeTabIndex: {}",
            ByteUtils.formatHexUniqueId(this.uniqueId), this.currentNodeTabIndex);
        NodeInterface subNode = null;
        // With two sub-nodes and index 2, this yields null and the index stays 2.
        if (this.subNodes != null && this.currentNodeTabIndex < this.subNodes.size()) {

            subNode = this.subNodes.get(this.currentNodeTabIndex);
            this.currentNodeTabIndex++;
        }
        return subNode;
    }

    public int getNextFeatureIndex() {
        // Returns the value before incrementing, so from 0 successive calls give 0, 1, 2.
        int featureIndex = this.currentFeatureIndex;
        this.currentFeatureIndex++;
        return featureIndex;
    }

    public void setCurrentFeatureIndex(int currentFeatureIndex) {
        this.currentFeatureIndex = currentFeatureIndex;
    }
}
