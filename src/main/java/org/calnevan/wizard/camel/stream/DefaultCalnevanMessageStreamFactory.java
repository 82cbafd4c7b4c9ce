package org.calnevan.wizard.camel.stream;

import org.apache.camel.ProducerTemplate;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.springframework.stereotype.Component;

/**
 * Creates the message streams that send the message events of a connection through the Camel producer.
 */
@Component
public class DefaultCalnevanMessageStreamFactory implements CalnevanMessageStreamFactory {

    private final ProducerTemplate producerTemplate;

    public DefaultCalnevanMessageStreamFactory(ProducerTemplate producerTemplate) {
        this.producerTemplate = producerTemplate;
    }

    @Override
    public CalnevanMessageStreamFunction createMessageStream(CalnevanConnection connection) {
        return new CalnevanMessageStreamFunction(connection, producerTemplate);
    }
}
