// Stands in for the protocol library's ProtocolException: a message could not be decoded or was not answered.
package org.calnevan.jbidibc.messages.exception;

public class ProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProtocolException(String message) {
        super(message);
    }
}
