/*
 * An unchecked exception with only a message, so it can pass through callers that don't declare
 * it.
 */
package org.calnevan.wizard.nodes.client.controller;

/**
 * An action on an accessory mapping that has nothing to send to the node.
 */
public class InvalidMappingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidMappingException(String message) {
        super(message);
    }
}
