/*
 * Links the switching function back to the node it belongs to.
 */
package org.calnevan.wizard.api.model;

/**
 * The switching function of a node: its accessories and ports.
 */
public interface SwitchingNodeInterface {

    NodeInterface getNode();
}
