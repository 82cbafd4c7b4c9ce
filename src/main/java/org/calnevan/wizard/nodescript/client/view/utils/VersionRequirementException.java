/*
 * Checked exception raised when the node's firmware version is unknown or lower than the version a
 * script requires.
 */
package org.calnevan.wizard.nodescript.client.view.utils;

/**
 * The firmware of the node does not have the version a node script requires.
 */
public class VersionRequirementException extends Exception {
    private static final long serialVersionUID = 1L;

    public VersionRequirementException(String message) {
        super(message);
    }
}
