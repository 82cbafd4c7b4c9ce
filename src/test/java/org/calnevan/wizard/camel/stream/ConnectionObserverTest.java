/*
 * Runs a Spring context without a web server that holds the Camel auto-configuration, the
 * connection registry, the message stream factory and processor, and the connection observer.
 * Streams are switched on with a command-line property. A DefaultConnectionService over the
 * context's registry connects and disconnects "main" twice. Then every route in the Camel context
 * must report Started, so a second connect must not leave routes stopped.
 */
package org.calnevan.wizard.camel.stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.apache.camel.CamelContext;
import org.apache.camel.ServiceStatus;
import org.apache.camel.spring.boot.CamelAutoConfiguration;
import org.calnevan.wizard.camel.stream.processor.CalnevanMessageProcessor;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.service.DefaultConnectionService;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class ConnectionObserverTest {

    @Test
    void aConnectionAddedAgainLeavesOnlyStartedRoutes() {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(CamelAutoConfiguration.class,
            ConnectionRegistry.class, DefaultCalnevanMessageStreamFactory.class, CalnevanMessageProcessor.class,
            ConnectionObserver.class).web(WebApplicationType.NONE)
                .run("--message-stream-configuration.streams-enabled=true")) {
            // Built by hand, but over the context's ConnectionRegistry bean, so its connections go
            // into the same registry the context's beans use.
            DefaultConnectionService connectionService = new DefaultConnectionService(
                context.getBean(ConnectionRegistry.class), new GlobalSettings(), mock(SettingsService.class));
            // Two full cycles, so the second connect works on whatever the first disconnect left
            // behind.
            connectionService.connect("main");
            connectionService.disconnect("main");
            connectionService.connect("main");
            connectionService.disconnect("main");

            CamelContext camelContext = context.getBean(CamelContext.class);
            // containsOnly also fails on an empty list, so at least one route must exist, and
            // every one of them must be Started.
            assertThat(camelContext.getRoutes())
                .extracting(route -> camelContext.getRouteController().getRouteStatus(route.getRouteId()))
                .containsOnly(ServiceStatus.Started);
        }
    }
}
