/*
 * Contract for cached label access: loadLabels hands out the node's labels object, callers change
 * it, and saveNodeLabels persists it. prepareDefaultLabels and isDefaultLabelsAvailable only read
 * the shipped defaults, while setDefaultLabelsApplied both records the decision and persists it.
 */
package org.calnevan.wizard.common.labels;

import org.calnevan.jbidibc.core.schema.bidibbase.DefaultLabelsActionType;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;

/**
 * The labels of the nodes as the program uses them: loaded once per node and kept, saved on request, and the
 * default labels of a node's product with the user's decision about them.
 */
public interface WizardLabelWrapper {

    /**
     * Gives direct access to the stored files, bypassing the cache.
     */
    WizardLabelFactory getWizardLabelFactory();

    /**
     * @return the labels of the node, empty labels of the node when none are stored
     */
    NodeLabels loadLabels(Long uniqueId);

    /**
     * Persists the labels that loadLabels returned earlier for the node.
     */
    void saveNodeLabels(Long nodeUniqueId);

    /**
     * @return the decision about the default labels of the node, {@code null} if none was made
     */
    DefaultLabelsActionType getDefaultLabelsApplied(Long uniqueId);

    /**
     * Records the decision about the default labels of the node. With {@code APPLIED} the default labels of the
     * node's product become the node's labels.
     */
    void setDefaultLabelsApplied(String lang, Long uniqueId, SoftwareVersion softwareVersion, int relevantPidBits,
        PortModelEnum portModel, DefaultLabelsActionType defaultLabelsAction);

    /**
     * @param productCode the product id of the node
     * @return {@code true} if default labels ship for the node's product
     */
    boolean isDefaultLabelsAvailable(Long uniqueId, int productCode);

    void deleteNodeLabels(Long uniqueId);

    /**
     * @return the default labels of the node's product, made the node's, or {@code null} if none are shipped
     */
    NodeLabels prepareDefaultLabels(Long uniqueId);
}
