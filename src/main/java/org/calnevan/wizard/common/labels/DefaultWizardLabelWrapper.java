/*
 * Sits between the program and the label factory and caches each node's labels by unique id, so
 * every caller edits the same NodeLabels instance. loadLabels fills the cache on first use, either
 * from the stored file or with fresh empty labels. saveNodeLabels writes back only what the cache
 * holds, and deleteNodeLabels clears both the cache entry and the file. Default labels are looked
 * up by the vendor and product id taken from the unique id, and applying them replaces the cached
 * instance.
 */
package org.calnevan.wizard.common.labels;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnevan.jbidibc.core.schema.bidibbase.DefaultLabelsActionType;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps the labels of each node once loaded, so that changes made on them are saved with
 * {@link #saveNodeLabels(Long)}. The decision about the default labels is stored in the node's labels file. The
 * default labels of a product ship in their plainest form, one file per vendor and product id, whatever the
 * language, software version or port model of the node.
 */
@Component
public class DefaultWizardLabelWrapper implements WizardLabelWrapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWizardLabelWrapper.class);

    private final WizardLabelFactory wizardLabelFactory;

    /**
     * computeIfAbsent on this concurrent map runs the loader at most once per key, even when
     * several threads ask at the same time; entries stay until deleteNodeLabels removes them.
     */
    private final Map<Long, NodeLabels> nodeLabelsMap = new ConcurrentHashMap<>();

    public DefaultWizardLabelWrapper(final WizardLabelFactory wizardLabelFactory) {
        this.wizardLabelFactory = wizardLabelFactory;
    }

    @Override
    public WizardLabelFactory getWizardLabelFactory() {
        return wizardLabelFactory;
    }

    @Override
    public NodeLabels loadLabels(final Long uniqueId) {
        return nodeLabelsMap.computeIfAbsent(uniqueId, uid -> {
            NodeLabels nodeLabels = wizardLabelFactory.loadLabels(uid);
            // Never maps to null, so loadLabels always returns labels and later calls get the same
            // object.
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
        // Labels that were never loaded are not in the cache, so nothing is written for them.
        NodeLabels nodeLabels = nodeLabelsMap.get(nodeUniqueId);
        if (nodeLabels != null) {
            wizardLabelFactory.saveNodeLabels(nodeLabels);
        }
    }

    @Override
    public DefaultLabelsActionType getDefaultLabelsApplied(final Long uniqueId) {
        // Loading first means a node without stored labels gets empty cached labels, whose
        // decision is then null.
        return loadLabels(uniqueId).getDefaultLabelsApplied();
    }

    @Override
    public void setDefaultLabelsApplied(String lang, final Long uniqueId, SoftwareVersion softwareVersion,
        int relevantPidBits, PortModelEnum portModel, final DefaultLabelsActionType defaultLabelsAction) {
        LOGGER.info(
            "Set the default labels of node {} to {}, lang: {}, software version: {}, pid bits: {}, port model: {}",
            ByteUtils.getUniqueIdAsString(uniqueId), defaultLabelsAction, lang, softwareVersion, relevantPidBits,
            portModel);
        NodeLabels nodeLabels = loadLabels(uniqueId);
        // Only APPLIED swaps in the product defaults; any other decision is recorded on the node's
        // current labels. When no defaults ship, the current labels are kept and only the decision
        // is stored.
        if (defaultLabelsAction == DefaultLabelsActionType.APPLIED) {
            NodeLabels defaultLabels = prepareDefaultLabels(uniqueId);
            if (defaultLabels != null) {
                nodeLabels = defaultLabels;
                // Putting the new object in the cache makes later loadLabels and saveNodeLabels
                // calls work on the defaults instead of the old labels.
                nodeLabelsMap.put(uniqueId, nodeLabels);
            }
        }
        nodeLabels.setDefaultLabelsApplied(defaultLabelsAction);
        wizardLabelFactory.saveNodeLabels(nodeLabels);
    }

    @Override
    public boolean isDefaultLabelsAvailable(final Long uniqueId, int productCode) {
        // Loads the whole defaults resource only to test that it exists; the vendor id comes from
        // the unique id, but the product id comes from the argument.
        return wizardLabelFactory.loadDefaultLabels(ProductUtils.getVendorId(uniqueId), productCode) != null;
    }

    @Override
    public void deleteNodeLabels(final Long uniqueId) {
        nodeLabelsMap.remove(uniqueId);
        wizardLabelFactory.deleteNodeLabels(uniqueId);
    }

    @Override
    public NodeLabels prepareDefaultLabels(final Long uniqueId) {
        NodeLabels defaultLabels =
            wizardLabelFactory.loadDefaultLabels(ProductUtils.getVendorId(uniqueId), ProductUtils.getPid(uniqueId));
        if (defaultLabels != null) {
            // The shipped labels belong to no node, so the unique id is set here; saving them then
            // writes this node's file.
            defaultLabels.getNodeLabel().setUniqueId(uniqueId);
        }
        return defaultLabels;
    }
}
