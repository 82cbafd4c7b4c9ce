/*
 * Spring configuration that wires the Z21 LAN integration and also imports IntegrationSettings as
 * further configuration. Z21Receiver is a prototype bean, so each request builds a new receiver.
 * Z21ReceiverFactory hands these out on demand. The status model is a single default-scoped bean,
 * so every receiver and the ConnectionListener share the same instance. The listener gets the
 * factory and the shared status model, so it can create receivers while reporting into one common
 * status.
 */
package org.calnevan.wizard.integration.core.config;

import org.calnevan.wizard.api.service.core.LocoService;
import org.calnevan.wizard.integration.core.LocoListService;
import org.calnevan.wizard.api.service.node.BoosterService;
import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.common.model.settings.IntegrationSettingsInterface;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.integration.core.ConnectionListener;
import org.calnevan.wizard.integration.core.z21lan.StatusModel;
import org.calnevan.wizard.integration.core.z21lan.Z21Integration;
import org.calnevan.wizard.integration.core.z21lan.Z21Receiver;
import org.calnevan.wizard.integration.core.z21lan.Z21ReceiverStatusModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;

@Configuration
@Import(IntegrationSettings.class)
public class IntegrationConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntegrationConfig.class);

    /**
     * Prototype scope makes Spring run this method on every lookup, so each receiver is a fresh
     * object, while its settings, integration and status model arguments are the same singleton
     * beans each time.
     */
    @Bean
    @Scope(BeanDefinition.SCOPE_PROTOTYPE)
    Z21Receiver z21Receiver(IntegrationSettingsInterface integrationSettings, Z21Integration z21Integration,
        Z21ReceiverStatusModel z21ReceiverStatusModel, LocoListService locoListService) {
        LOGGER.info("Create new instance of Z21Receiver, z21Integration: {}", z21Integration);
        return new Z21Receiver(integrationSettings, z21Integration, z21ReceiverStatusModel, locoListService);
    }

    /**
     * The listener takes the factory rather than a Z21Receiver, so it asks for receivers when it
     * needs them and not once at startup.
     */
    @Bean
    ConnectionListener connectionListener(ConnectionService connectionService,
        CommandStationService commandStationService, BoosterService boosterService, ApplicationContext applicationContext,
        IntegrationSettingsInterface integrationSettings, ApplicationEventPublisher applicationEventPublisher,
        Z21ReceiverStatusModel z21ReceiverStatusModel, LocoService locoService,
        Z21ReceiverFactory z21ReceiverFactory) {
        LOGGER.info("Create new ConnectionListener.");

        return new ConnectionListener(connectionService, commandStationService, boosterService, applicationContext,
            integrationSettings, applicationEventPublisher, z21ReceiverStatusModel, locoService, z21ReceiverFactory);
    }

    /**
     * Builds each receiver through the prototype bean above.
     */
    @Bean
    Z21ReceiverFactory z21ReceiverFactory(ObjectProvider<Z21Receiver> z21ReceiverProvider) {
        // The method reference serves as the factory's single method; each call goes to getObject,
        // which for the prototype bean runs z21Receiver above again.
        return z21ReceiverProvider::getObject;
    }

    @Bean
    Z21ReceiverStatusModel z21ReceiverStatusModel(IntegrationSettingsInterface integrationSettings) {
        Z21ReceiverStatusModel receiverStatusModel = new Z21ReceiverStatusModel();
        // When the receiver is enabled, the status starts as disconnected; otherwise it keeps
        // whatever the constructor set.
        if (integrationSettings.isZ21ReceiverEnabled()) {
            receiverStatusModel.setReceiverStatus(StatusModel.ReceiverStatus.disconnected);
        }
        return receiverStatusModel;
    }
}
