package org.calnevan.wizard.api.model;

/**
 * The switching function of a node: it sets the aspects of its accessories.
 */
public interface SwitchingNodeInterface {

    NodeInterface getNode();
}
