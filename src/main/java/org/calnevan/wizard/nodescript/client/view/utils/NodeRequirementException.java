/*
 * Checked exception raised when a node's vendor and product ids match no pair of a script's
 * require line.
 */
package org.calnevan.wizard.nodescript.client.view.utils;

/**
 * The node is not one of the products a node script requires.
 */
public class NodeRequirementException extends Exception {
    private static final long serialVersionUID = 1L;

    public NodeRequirementException(String message) {
        super(message);
    }
}
