/*
 * Checked exception that carries only a message.
 */
package org.calnevan.wizard.localhost.exception;

/**
 * The target node of a guest command is missing or does not have the function of the command.
 */
public class InvalidNodeClassException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidNodeClassException(String message) {
        super(message);
    }
}
