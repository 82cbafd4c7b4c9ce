/*
 * Holds the gateway's network settings, bound under the wizardmodule-gateway-configuration prefix
 * from a YAML file in the configuration directory. A missing file is ignored, so the field
 * defaults stay in effect. Every setter fires a property change with the old value and the new
 * value. After binding, migrate raises a version 0 store to version 1.
 */
package org.calnevan.wizard.gateway.config;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.calnevan.wizard.common.model.settings.AbstractSettings;
import org.calnevan.wizard.common.model.settings.GatewayServiceSettingsInterface;
import org.calnevan.wizard.common.model.settings.annotation.SettingsIdentifier;
import org.calnevan.wizard.common.model.settings.configuration.YamlPropertySourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties(prefix = "wizardmodule-gateway-configuration")
@SettingsIdentifier(storageIdentifier = "wizardmodule_gatewayConfiguration")
@PropertySource(
    value = "file:${miscSettings.calnevanConfigDir}/wizardmodule_gatewayConfiguration.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
@Validated
public class GatewayServiceSettings extends AbstractSettings implements GatewayServiceSettingsInterface {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayServiceSettings.class);

    @NotNull
    private String bindAddress = "0.0.0.0";

    private int listenPort = 15471;

    /**
     * The port the NetCalnevan server listens on.
     */
    private int listenPortNetCalnevan = 62888;

    private boolean autoConnectBackend;

    /**
     * Read through the calnevan-distributed-enabled key, which decides whether the distributed
     * server beans exist at all; false by default.
     */
    private boolean calnevanDistributedEnabled = false;

    @Override
    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(String bindAddress) {
        // The old value is saved before the field is assigned, so the change event carries both
        // the old value and the new one.
        String oldValue = this.bindAddress;
        this.bindAddress = bindAddress;
        firePropertyChange("bindAddress", oldValue, this.bindAddress);
    }

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        int oldValue = this.listenPort;
        this.listenPort = listenPort;
        firePropertyChange("listenPort", oldValue, this.listenPort);
    }

    @Override
    public int getListenPortNetCalnevan() {
        return listenPortNetCalnevan;
    }

    public void setListenPortNetCalnevan(int listenPortNetCalnevan) {
        int oldValue = this.listenPortNetCalnevan;
        this.listenPortNetCalnevan = listenPortNetCalnevan;
        firePropertyChange("listenPortNetCalnevan", oldValue, this.listenPortNetCalnevan);
    }

    public boolean isAutoConnectBackend() {
        return autoConnectBackend;
    }

    public void setAutoConnectBackend(boolean autoConnectBackend) {
        boolean oldValue = this.autoConnectBackend;
        this.autoConnectBackend = autoConnectBackend;
        firePropertyChange("autoConnectBackend", oldValue, this.autoConnectBackend);
    }

    public boolean isCalnevanDistributedEnabled() {
        return calnevanDistributedEnabled;
    }

    public void setCalnevanDistributedEnabled(boolean calnevanDistributedEnabled) {
        boolean oldValue = this.calnevanDistributedEnabled;
        this.calnevanDistributedEnabled = calnevanDistributedEnabled;
        firePropertyChange("calnevanDistributedEnabled", oldValue, this.calnevanDistributedEnabled);
    }

    // Runs once the settings are bound from their file.
    @PostConstruct
    public void migrate() {

        // Only version 0 settings are changed; any higher version leaves every field as it is.
        if (getSettingsVersion() == 0) {

            LOGGER.info("Migrate settings to version 1.");

            // A stored port of 62876 becomes 62888 (for example, 62876 is changed to 62888); any
            // other port is kept. The field is written directly, so no property change is fired.
            if (this.listenPortNetCalnevan == 62876) {
                this.listenPortNetCalnevan = 62888;
                LOGGER.info("Adjust the listenPortNetCalnevan to: {}", this.listenPortNetCalnevan);
            }

            // With the version set to 1, a later call on the same object skips this block.
            setSettingsVersion(1);
        }
    }
}
