// Stands in for the protocol library's bus interface: the port to the interface node that carries the encoded
// messages between the host and the bus.
package org.calnevan.jbidibc.core;

import java.io.IOException;
import java.util.function.Consumer;

public interface CalnevanInterface {

    /**
     * @param portName
     *            the port to open
     * @param receiver
     *            gets the bytes of the messages that arrive from the bus
     */
    void open(String portName, Consumer<byte[]> receiver) throws IOException;

    boolean isOpened();

    void send(byte[] content);

    void close();
}
