/*
 * Lets a queue deliver each dequeued event to its consumer.
 */
package org.calnevan.wizard.core.model.connection;

public interface MessageEventHandler<T> {
    void handleMessageEvent(T messageEvent);
}
