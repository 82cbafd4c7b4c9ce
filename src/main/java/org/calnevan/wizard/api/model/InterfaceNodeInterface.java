/*
 * Links the interface function back to its node.
 */
package org.calnevan.wizard.api.model;

/**
 * The interface function of a node: the node that connects the host to the bus.
 */
public interface InterfaceNodeInterface {

    NodeInterface getNode();
}
