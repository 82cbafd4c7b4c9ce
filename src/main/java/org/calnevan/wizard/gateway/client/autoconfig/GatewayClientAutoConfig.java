package org.calnevan.wizard.gateway.client.autoconfig;

import org.calnevan.wizard.gateway.client.config.GatewayClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring Boot loads this only when calnevanDistributedEnabled of the gateway settings is present and not
 * "false"; only then is GatewayClientConfig imported.
 */
@Configuration
@ConditionalOnProperty(prefix = "wizardmodule-gateway-configuration", name = "calnevan-distributed-enabled")
@Import({ GatewayClientConfig.class })
public class GatewayClientAutoConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayClientAutoConfig.class);

    public GatewayClientAutoConfig() {
        LOGGER.info("Create new instance of GatewayClientAutoConfig.");
    }
}
