// Stands in for the protocol library's DefaultContext: an empty context.
package org.calnevan.jbidibc.messages.helpers;

public class DefaultContext implements Context {
}
