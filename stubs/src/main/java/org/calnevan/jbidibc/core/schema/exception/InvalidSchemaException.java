// Stand-in for the maker's schema exception: a label file does not follow the label schema. The label files are
// read without a schema, so only the callers' catch clauses name it.
package org.calnevan.jbidibc.core.schema.exception;

public class InvalidSchemaException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
