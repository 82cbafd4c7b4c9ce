package org.calnevan.wizard.common.labels;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnevan.jbidibc.core.schema.bidibbase.DefaultLabelsActionType;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps the labels of each node once loaded, so that changes made on them are saved with
 * {@link #saveNodeLabels(Long)}. The decision about the default labels is stored in the node's labels file.
 */
@Component
public class DefaultWizardLabelWrapper implements WizardLabelWrapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWizardLabelWrapper.class);

    /**
     * The product id bits of a node that reports none.
     */
    private static final int DEFAULT_RELEVANT_PID_BITS = 16;

    private final WizardLabelFactory wizardLabelFactory;

    private final Map<Long, NodeLabels> nodeLabelsMap = new ConcurrentHashMap<>();

    public DefaultWizardLabelWrapper(final WizardLabelFactory wizardLabelFactory) {
        this.wizardLabelFactory = wizardLabelFactory;
    }

    /**
     * The unique id holds class (byte 6), class extension, vendor id (byte 4) and four bytes of product id and
     * serial number, whose low relevant bits are the product id.
     */
    private static int getVid(long uniqueId) {
        return (int) ((uniqueId >> 32) & 0xFF);
    }

    private static int getProductCode(long uniqueId, int relevantPidBits) {
        long mask = relevantPidBits >= 32 ? 0xFFFFFFFFL : (1L << relevantPidBits) - 1;
        return (int) (uniqueId & mask);
    }

    @Override
    public WizardLabelFactory getWizardLabelFactory() {
        return wizardLabelFactory;
    }

    @Override
    public NodeLabels loadLabels(final Long uniqueId) {
        return nodeLabelsMap.computeIfAbsent(uniqueId, uid -> {
            NodeLabels nodeLabels = wizardLabelFactory.loadLabels(uid);
            return nodeLabels != null ? nodeLabels : createNodeLabels(uid);
        });
    }

    private static NodeLabels createNodeLabels(long uniqueId) {
        NodeLabel nodeLabel = new NodeLabel();
        nodeLabel.setUniqueId(uniqueId);
        NodeLabels nodeLabels = new NodeLabels();
        nodeLabels.setNodeLabel(nodeLabel);
        return nodeLabels;
    }

    @Override
    public void saveNodeLabels(final Long nodeUniqueId) {
        NodeLabels nodeLabels = nodeLabelsMap.get(nodeUniqueId);
        if (nodeLabels != null) {
            wizardLabelFactory.saveNodeLabels(nodeLabels);
        }
    }

    @Override
    public DefaultLabelsActionType getDefaultLabelsApplied(final Long uniqueId) {
        return loadLabels(uniqueId).getDefaultLabelsApplied();
    }

    @Override
    public boolean isDefaultLabelsAvailable(final Long uniqueId, int productCode) {
        return wizardLabelFactory.loadDefaultLabels(getVid(uniqueId), productCode) != null;
    }

    @Override
    public void deleteNodeLabels(final Long uniqueId) {
        nodeLabelsMap.remove(uniqueId);
        wizardLabelFactory.deleteNodeLabels(uniqueId);
    }

    @Override
    public NodeLabels prepareDefaultLabels(final Long uniqueId) {
        return prepareDefaultLabels(uniqueId, getProductCode(uniqueId, DEFAULT_RELEVANT_PID_BITS));
    }

    private NodeLabels prepareDefaultLabels(long uniqueId, int productCode) {
        NodeLabels defaultLabels = wizardLabelFactory.loadDefaultLabels(getVid(uniqueId), productCode);
        if (defaultLabels != null) {
            defaultLabels.getNodeLabel().setUniqueId(uniqueId);
        }
        return defaultLabels;
    }
}
