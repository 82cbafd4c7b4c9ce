package org.calnevan.wizard.camel.stream;

import io.reactivex.rxjava3.disposables.Disposable;

import org.apache.camel.ProducerTemplate;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The message stream of a connection: hands each message event of the connection to the endpoint
 * {@link EndpointDefines#DIRECT_CALNEVAN_MESSAGES}, with the connection id as header, until it is shut down.
 */
public class CalnevanMessageStreamFunction {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanMessageStreamFunction.class);

    private final String connectionId;

    private final Disposable disposable;

    public CalnevanMessageStreamFunction(CalnevanConnection connection, ProducerTemplate producerTemplate) {
        this.connectionId = connection.getConnectionId();
        this.disposable = connection.getSubjectMessages().subscribe(event -> {
            try {
                producerTemplate.sendBodyAndHeader(EndpointDefines.DIRECT_CALNEVAN_MESSAGES, event,
                    EndpointDefines.HEADER_CONNECTION_ID, connectionId);
            }
            catch (RuntimeException ex) {
                LOGGER.warn("Send the message event to the stream failed: {}", event, ex);
            }
        }, error -> LOGGER.warn("The message stream of connection {} failed.", connectionId, error));
    }

    public void shutdown() {
        LOGGER.info("Shut down the message stream of connection: {}", connectionId);
        disposable.dispose();
    }

    @Override
    public String toString() {
        return "CalnevanMessageStreamFunction[connectionId=" + connectionId + "]";
    }
}
