/*
 * Supplies the beans behind the gateway's proxy connections. The factory bean answers each
 * createCalnevanConnection call by building a new NodeProvider and a new
 * GatewayProxyCalnevanConnection through the prototype bean methods. Because the class is a
 * @Configuration, those calls go through the container, which builds a fresh instance each time
 * from the arguments passed. Every node provider is given the application's event publisher.
 */
package org.calnevan.wizard.gateway.config;

import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.core.model.CalnevanNodeProvider;
import org.calnevan.wizard.core.model.connection.MessageEventHandler;
import org.calnevan.wizard.gateway.model.connection.CalnevanProxyConnectionFactory;
import org.calnevan.wizard.gateway.model.connection.GatewayProxyCalnevanConnection;
import org.calnevan.wizard.gateway.model.connection.ProxyCalnevanConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class GatewayConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayConfig.class);

    public static final String CONNECTION_ID_GATEWAY_SERVICE = "GatewayService";

    /**
     * Given to every node provider the gateway creates.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Bean
    public CalnevanProxyConnectionFactory calnevanProxyConnectionFactory() {
        // Each call builds new objects; the message event handler passed in goes unchanged to the
        // new connection.
        CalnevanProxyConnectionFactory calnevanProxyConnectionFactory = new CalnevanProxyConnectionFactory() {

            @Override
            public ProxyCalnevanConnection createCalnevanConnection(final String proxyConnectionId,
                final MessageEventHandler<AbstractMessageEvent> calnevanMessageEventHandler) {

                // The adapter calls the node services with this id: it must be the bus connection "main" whose
                // nodes the guest gets, as no connection has the id GatewayService.
                String connectionId = "main";

                // The container builds this prototype with the given argument, so every proxy
                // connection gets its own node provider.
                NodeProvider nodeProvider = gatewayProxyNodeProvider(connectionId);

                ProxyCalnevanConnection calnevanConnection =
                    calnevanProxyConnection(connectionId, proxyConnectionId, nodeProvider, calnevanMessageEventHandler);

                return calnevanConnection;
            }
        };
        return calnevanProxyConnectionFactory;
    }

    @Bean
    @Scope("prototype")
    public NodeProvider gatewayProxyNodeProvider(String connectionId) {

        LOGGER.info("Create nodeProvider for proxy connection with connectionId: {}", connectionId);

        NodeProvider nodeProvider = new CalnevanNodeProvider(connectionId, applicationEventPublisher);

        return nodeProvider;
    }

    @Bean
    @Scope("prototype")
    public ProxyCalnevanConnection calnevanProxyConnection(String connectionId, String proxyConnectionId,
        NodeProvider nodeProvider, MessageEventHandler<AbstractMessageEvent> calnevanMessageEventHandler) {

        ProxyCalnevanConnection connection = null;

        LOGGER.info("Create a connection with settings for connectionId: {}, proxyConnectionId: {}", connectionId,
            proxyConnectionId);

        connection =
            new GatewayProxyCalnevanConnection(connectionId, proxyConnectionId, nodeProvider, calnevanMessageEventHandler);

        return connection;
    }

}
