/*
 * Read-only view of the integration settings, observable for changes and versioned like the other
 * settings files. It has only getters, so changes go through the implementing bean.
 */
package org.calnevan.wizard.common.model.settings;

import org.calnevan.wizard.api.model.bean.ObservableBean;

/**
 * Settings of the Z21 LAN receiver and of the DCC accessory mapping.
 */
public interface IntegrationSettingsInterface extends ObservableBean, SettingsInterface {

    boolean isZ21ReceiverEnabled();

    int getListenPortZ21();

    /**
     * @return the address the Z21 receiver binds to, {@code null} for all
     */
    String getBindAddressZ21();

    boolean isPreventLogGetStatusMessage();

    boolean isUseRfBasis();

    boolean isUseCommandStationNodeName();

    /**
     * @return the name (stored string 1) of the node used as command station
     */
    String getCommandStationNodeName();

    boolean isAccessoryMappingEnabled();

    boolean isAccessoryMappingCalnevanEnabled();

    /**
     * @return the path of the JSON file that maps DCC accessories to CalneVan accessories
     */
    String getAccessoryMappingFileName();
}
