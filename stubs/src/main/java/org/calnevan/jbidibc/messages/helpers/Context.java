// Stands in for the protocol library's Context: values that a caller hands along with a command.
package org.calnevan.jbidibc.messages.helpers;

public interface Context {
}
