/*
 * Factory contract for Z21 receivers. Each call builds one receiver from the integration settings,
 * the integration, the status model it reports to and the loco list service. Because it is a
 * functional interface, it can be supplied as a lambda.
 */
package org.calnevan.wizard.integration.core.config;

import org.calnevan.wizard.common.model.settings.IntegrationSettingsInterface;
import org.calnevan.wizard.integration.core.LocoListService;
import org.calnevan.wizard.integration.core.z21lan.Z21Integration;
import org.calnevan.wizard.integration.core.z21lan.Z21Receiver;
import org.calnevan.wizard.integration.core.z21lan.Z21ReceiverStatusModel;

/**
 * Builds a new Z21 receiver for each run; a stopped receiver cannot start again.
 */
@FunctionalInterface
public interface Z21ReceiverFactory {

    Z21Receiver createZ21Receiver(IntegrationSettingsInterface integrationSettings, Z21Integration z21Integration,
        Z21ReceiverStatusModel z21ReceiverStatusModel, LocoListService locoListService);
}
