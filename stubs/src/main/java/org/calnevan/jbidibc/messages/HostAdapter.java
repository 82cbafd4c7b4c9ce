// Stands in for the protocol library's host adapter: the host side of a netCalnevan link. The server hands it the
// messages of the logged-on guest; the host side sends its messages to the guest through it.
package org.calnevan.jbidibc.messages;

import java.util.function.Consumer;

import org.calnevan.jbidibc.messages.exception.ProtocolException;

public interface HostAdapter<T> {

    /**
     * A guest has logged on: the messages for the guest go to the sender until {@link #guestLoggedOff()}.
     */
    void guestLoggedOn(Consumer<T> guestSender);

    void guestLoggedOff();

    /**
     * A message of the logged-on guest.
     */
    void messageFromGuest(T message);

    /**
     * Sends a message to the logged-on guest.
     * 
     * @param node
     *            the node on the host side that the message comes from
     */
    void forwardMessageToGuest(Object node, T message) throws ProtocolException;
}
