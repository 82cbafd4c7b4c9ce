/*
 * Holds the Z21 receiver and accessory mapping settings as bound bean properties. Spring Boot
 * binds the YAML keys under the configured prefix through the setters. Because the property source
 * ignores a missing file, the field initialisers stay as defaults when nothing is stored. Every
 * setter reads the old value, assigns the new one and then fires a property change, so listeners
 * of AbstractSettings get both values. Other code reads the settings through the
 * IntegrationSettingsInterface getters; the setters are not part of that interface.
 */
package org.calnevan.wizard.integration.core.config;

import org.calnevan.wizard.common.model.settings.AbstractSettings;
import org.calnevan.wizard.common.model.settings.IntegrationSettingsInterface;
import org.calnevan.wizard.common.model.settings.annotation.SettingsIdentifier;
import org.calnevan.wizard.common.model.settings.configuration.YamlPropertySourceFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;

/**
 * Settings of the Z21 LAN receiver and of the DCC accessory mapping, bound from and stored to
 * {@code wizardmodule_integrationConfiguration.yml} in the configuration directory.
 */
@ConfigurationProperties(prefix = "wizardmodule-integration-configuration")
@SettingsIdentifier(storageIdentifier = "wizardmodule_integrationConfiguration")
@PropertySource(value = "file:${wizard.configuration.file-location}/wizardmodule_integrationConfiguration.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
public class IntegrationSettings extends AbstractSettings implements IntegrationSettingsInterface {
    private static final long serialVersionUID = 1L;

    /**
     * False by default, so the receiver stays off until the file or a setter turns it on.
     */
    private boolean z21ReceiverEnabled;

    /**
     * Used when the file gives no port.
     */
    private int listenPortZ21 = 21105;

    /**
     * The wildcard address binds to every IPv4 interface of the host.
     */
    private String bindAddressZ21 = "0.0.0.0";

    /**
     * Only a flag here; these settings do not filter any logging themselves.
     */
    private boolean preventLogGetStatusMessage;

    private boolean useRfBasis;

    private boolean useCommandStationNodeName;

    /**
     * Kept separately from useCommandStationNodeName and null until something sets it.
     */
    private String commandStationNodeName;

    private boolean accessoryMappingEnabled;

    private boolean accessoryMappingCalnevanEnabled;

    /**
     * Null until set; nothing here checks that a file of this name exists.
     */
    private String accessoryMappingFileName;

    @Override
    public boolean isZ21ReceiverEnabled() {
        return z21ReceiverEnabled;
    }

    /**
     * The old value is read before the assignment so the event carries both. Binding from the file
     * also goes through this setter, so binding fires the event too.
     */
    public void setZ21ReceiverEnabled(boolean z21ReceiverEnabled) {
        boolean oldValue = this.z21ReceiverEnabled;
        this.z21ReceiverEnabled = z21ReceiverEnabled;
        firePropertyChange("z21ReceiverEnabled", oldValue, z21ReceiverEnabled);
    }

    @Override
    public int getListenPortZ21() {
        return listenPortZ21;
    }

    /**
     * No range check: any int is stored, including values outside 0 to 65535.
     */
    public void setListenPortZ21(int listenPortZ21) {
        int oldValue = this.listenPortZ21;
        this.listenPortZ21 = listenPortZ21;
        firePropertyChange("listenPortZ21", oldValue, listenPortZ21);
    }

    @Override
    public String getBindAddressZ21() {
        return bindAddressZ21;
    }

    /**
     * Any string, null included, is stored as given; nothing here parses it as an address.
     */
    public void setBindAddressZ21(String bindAddressZ21) {
        String oldValue = this.bindAddressZ21;
        this.bindAddressZ21 = bindAddressZ21;
        firePropertyChange("bindAddressZ21", oldValue, bindAddressZ21);
    }

    @Override
    public boolean isPreventLogGetStatusMessage() {
        return preventLogGetStatusMessage;
    }

    public void setPreventLogGetStatusMessage(boolean preventLogGetStatusMessage) {
        boolean oldValue = this.preventLogGetStatusMessage;
        this.preventLogGetStatusMessage = preventLogGetStatusMessage;
        firePropertyChange("preventLogGetStatusMessage", oldValue, preventLogGetStatusMessage);
    }

    @Override
    public boolean isUseRfBasis() {
        return useRfBasis;
    }

    public void setUseRfBasis(boolean useRfBasis) {
        boolean oldValue = this.useRfBasis;
        this.useRfBasis = useRfBasis;
        firePropertyChange("useRfBasis", oldValue, useRfBasis);
    }

    @Override
    public boolean isUseCommandStationNodeName() {
        return useCommandStationNodeName;
    }

    public void setUseCommandStationNodeName(boolean useCommandStationNodeName) {
        boolean oldValue = this.useCommandStationNodeName;
        this.useCommandStationNodeName = useCommandStationNodeName;
        firePropertyChange("useCommandStationNodeName", oldValue, useCommandStationNodeName);
    }

    @Override
    public String getCommandStationNodeName() {
        return commandStationNodeName;
    }

    /**
     * Follows the same pattern as the other setters; the name is stored even while
     * useCommandStationNodeName is false.
     */
    public void setCommandStationNodeName(String commandStationNodeName) {
        String oldValue = this.commandStationNodeName;
        this.commandStationNodeName = commandStationNodeName;
        firePropertyChange("commandStationNodeName", oldValue, commandStationNodeName);
    }

    @Override
    public boolean isAccessoryMappingEnabled() {
        return accessoryMappingEnabled;
    }

    public void setAccessoryMappingEnabled(boolean accessoryMappingEnabled) {
        boolean oldValue = this.accessoryMappingEnabled;
        this.accessoryMappingEnabled = accessoryMappingEnabled;
        firePropertyChange("accessoryMappingEnabled", oldValue, accessoryMappingEnabled);
    }

    @Override
    public boolean isAccessoryMappingCalnevanEnabled() {
        return accessoryMappingCalnevanEnabled;
    }

    public void setAccessoryMappingCalnevanEnabled(boolean accessoryMappingCalnevanEnabled) {
        boolean oldValue = this.accessoryMappingCalnevanEnabled;
        this.accessoryMappingCalnevanEnabled = accessoryMappingCalnevanEnabled;
        firePropertyChange("accessoryMappingCalnevanEnabled", oldValue, accessoryMappingCalnevanEnabled);
    }

    @Override
    public String getAccessoryMappingFileName() {
        return accessoryMappingFileName;
    }

    /**
     * Stored as given; a null or empty name is not rejected here.
     */
    public void setAccessoryMappingFileName(String accessoryMappingFileName) {
        String oldValue = this.accessoryMappingFileName;
        this.accessoryMappingFileName = accessoryMappingFileName;
        firePropertyChange("accessoryMappingFileName", oldValue, accessoryMappingFileName);
    }
}
