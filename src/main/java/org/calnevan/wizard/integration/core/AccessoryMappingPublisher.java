package org.calnevan.wizard.integration.core;

/**
 * Receives one mapped CalneVan accessory switch; as a functional interface it can be given as a
 * lambda.
 */
@FunctionalInterface
public interface AccessoryMappingPublisher {
    void setCalnevanAccessory(long serialNumber, int accessoryNumber, int aspect);
}
