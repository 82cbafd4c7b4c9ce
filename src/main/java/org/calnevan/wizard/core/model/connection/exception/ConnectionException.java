/*
 * Unchecked exception for a connection or node that is missing, not configured or could not be
 * reached, so callers need not declare it.
 */
package org.calnevan.wizard.core.model.connection.exception;

/**
 * A connection is not available or could not be opened.
 */
public class ConnectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
