// Stands in for the protocol library's UnexpectedCharacterException: a text holds a character it must not hold.
// Nothing throws it; only the callers' catch clauses name it.
package org.calnevan.jbidibc.messages.exception;

public class UnexpectedCharacterException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
