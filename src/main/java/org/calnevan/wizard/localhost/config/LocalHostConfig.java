/*
 * Spring configuration that imports the local host settings and defines the local host service
 * bean from the connection and node services.
 */
package org.calnevan.wizard.localhost.config;

import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.common.model.settings.LocalHostSettingsInterface;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.localhost.LocalHostService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Registers the local host settings, bound from their file, and the local host service.
 */
@Configuration
@Import(LocalHostSettings.class)
public class LocalHostConfig {

    /**
     * Spring calls start once the bean is built, which registers for connection status changes. It
     * calls stopHandler when the context closes, so a running handler is shut down with the
     * application.
     */
    @Bean(initMethod = "start", destroyMethod = "stopHandler")
    public LocalHostService localHostService(LocalHostSettingsInterface localHostSettings,
        ConnectionService connectionService, NodeService nodeService, CommandStationService commandStationService,
        SwitchingNodeService switchingNodeService) {
        return new LocalHostService(localHostSettings, connectionService, nodeService, commandStationService,
            switchingNodeService);
    }
}
