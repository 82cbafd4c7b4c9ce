/*
 * Camel processor that reads each exchange body as an AbstractMessageEvent and logs it when it is
 * a booster diagnostic event; other events are left as they are.
 */
package org.calnevan.wizard.camel.stream.processor;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.event.BoosterDiagMessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Processor attached to the direct:bidibmessages route, which the first connection's stream adds.
 */
@Component
public class CalnevanMessageProcessor implements Processor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanMessageProcessor.class);

    public void process(Exchange exchange) throws Exception {
        // Camel's getBody with a type may convert the body and returns null when it can't, so a
        // null or unconvertible body fails the instanceof check and nothing is logged.
        AbstractMessageEvent abstractMessageEvent = exchange.getIn().getBody(AbstractMessageEvent.class);
        if (abstractMessageEvent instanceof BoosterDiagMessageEvent) {
            LOGGER.info("Received boosterDiagMessageEvent: {}", abstractMessageEvent);

        }

    }
}
