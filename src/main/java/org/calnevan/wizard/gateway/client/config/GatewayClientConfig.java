package org.calnevan.wizard.gateway.client.config;

import org.calnevan.wizard.common.model.settings.GatewayServiceSettingsInterface;
import org.calnevan.wizard.gateway.client.preferences.view.panel.GatewayServiceSettingsPanel;
import org.calnevan.wizard.gateway.config.GatewayServiceSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

/**
 * Also found by the application's component scan, so the tab where the gateway is turned on is there when it is off.
 * The settings are imported here, by a configuration that is read before the auto-configurations, so that their file
 * is read before the switch of the gateway's auto-configurations is evaluated.
 */
@Configuration
@Import(GatewayServiceSettings.class)
public class GatewayClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayClientConfig.class);

    /**
     * Lazy, so the panel is built on first request rather than at startup; a
     * GatewayServiceSettingsInterface bean must exist by then.
     */
    @Bean
    @Lazy
    public GatewayServiceSettingsPanel gatewayServiceSettingsPanel(GatewayServiceSettingsInterface gatewayServiceSettings) {
        LOGGER.info("Create new instance of GatewayServiceSettingsPanel.");
        return new GatewayServiceSettingsPanel(gatewayServiceSettings);
    }

}
