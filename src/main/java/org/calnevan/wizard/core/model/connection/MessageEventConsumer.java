/*
 * Defines a callback that acts on a message event together with the node it concerns, and the
 * action may throw any exception.
 */
package org.calnevan.wizard.core.model.connection;

/**
 * The action for a message event of a node.
 */
@FunctionalInterface
public interface MessageEventConsumer<E, N> {

    void accept(E event, N node) throws Exception;
}
