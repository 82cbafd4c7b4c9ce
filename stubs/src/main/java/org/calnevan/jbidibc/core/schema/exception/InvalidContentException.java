// Stand-in for the maker's schema exception: the content of a label file could not be read.
package org.calnevan.jbidibc.core.schema.exception;

public class InvalidContentException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
