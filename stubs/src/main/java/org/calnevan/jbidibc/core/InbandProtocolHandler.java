// Stands in for the protocol library's handler of the further answers to a request: a node may answer one request
// with several messages, the handler tells after each one whether more follow.
package org.calnevan.jbidibc.core;

public interface InbandProtocolHandler<T> {

    void reset();

    /**
     * @return {@code true} if more answers follow
     */
    boolean handleMessageData(T data);

    /**
     * @param pendingMessages
     *            the number of answers that are expected
     */
    default void setPendingMessages(int pendingMessages) {
    }
}
