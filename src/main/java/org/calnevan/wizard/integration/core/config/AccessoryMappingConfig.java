/*
 * Declares two Spring beans: a DccAccessoryMappingService built from the integration settings, and
 * a CalnevanDccAccessoryManualService that receives an AccessoryMappingService together with the
 * connection, switching node, settings and Z21 receiver status collaborators. The mapping bean is
 * declared as DccAccessoryMappingService, which implements AccessoryMappingService, so Spring can
 * supply it to the second factory method. Neither factory method calls start, so the mapping stays
 * empty until start is called.
 */
package org.calnevan.wizard.integration.core.config;

import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.common.model.settings.IntegrationSettingsInterface;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.integration.core.calnevan.CalnevanDccAccessoryManualService;
import org.calnevan.wizard.integration.core.mapping.AccessoryMappingService;
import org.calnevan.wizard.integration.core.mapping.DccAccessoryMappingService;
import org.calnevan.wizard.integration.core.z21lan.Z21ReceiverStatusModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration wiring the DCC accessory mapping into the CalneVan manual accessory service.
 */
@Configuration
public class AccessoryMappingConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccessoryMappingConfig.class);

    /**
     * The mapping service only keeps a reference to the settings here; the file is read later, in
     * start.
     */
    @Bean
    DccAccessoryMappingService dccAccessoryMappingService(final IntegrationSettingsInterface integrationSettings) {
        return new DccAccessoryMappingService(integrationSettings);
    }

    @Bean
    CalnevanDccAccessoryManualService calnevanDccAccessoryManualService(final ConnectionService connectionService,
        final AccessoryMappingService accessoryMappingService, final SwitchingNodeService switchingNodeService,
        final IntegrationSettingsInterface integrationSettings, final Z21ReceiverStatusModel z21ReceiverStatusModel) {

        // Logged once per bean creation, which for a default singleton bean is once per context.
        LOGGER.info("Create new CalnevanDccAccessoryManualService.");
        return new CalnevanDccAccessoryManualService(connectionService, accessoryMappingService, switchingNodeService,
            integrationSettings, z21ReceiverStatusModel);
    }
}
