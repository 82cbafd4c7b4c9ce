/*
 * Contract for storing node labels keyed by a node's unique id, plus read access to the defaults
 * shipped per vendor and product id.
 */
package org.calnevan.wizard.common.labels;

import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;

/**
 * Reads and writes the label file of a node in the labels directory, and reads the default labels shipped for a
 * product.
 */
public interface WizardLabelFactory {

    /**
     * @param uniqueId the unique id of the node
     * @return the stored labels of the node, or {@code null} when no labels are stored for the node
     */
    NodeLabels loadLabels(long uniqueId);

    /**
     * Writes the labels to the file of the node whose unique id the node label holds.
     */
    void saveNodeLabels(NodeLabels nodeLabels);

    /**
     * Removes the stored labels of the node, if there are any.
     */
    void deleteNodeLabels(long uniqueId);

    /**
     * @param vid the vendor id
     * @param productCode the product id of the node
     * @return the default labels shipped for the product, or {@code null} when none are shipped
     */
    NodeLabels loadDefaultLabels(int vid, int productCode);
}
