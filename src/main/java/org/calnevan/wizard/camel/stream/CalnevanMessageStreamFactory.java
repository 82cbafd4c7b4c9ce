package org.calnevan.wizard.camel.stream;

import org.calnevan.wizard.api.model.connection.CalnevanConnection;

/**
 * ConnectionObserver calls this once per ADD registry event and stores the result by connection
 * id.
 */
public interface CalnevanMessageStreamFactory {

    /**
     * Create a message stream for the passed connection.
     * 
     * @param connection
     *            the connection
     * @return the message stream
     */
    CalnevanMessageStreamFunction createMessageStream(CalnevanConnection connection);
}
