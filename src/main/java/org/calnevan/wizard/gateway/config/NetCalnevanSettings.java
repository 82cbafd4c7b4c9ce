/*
 * Binds the properties under net-calnevan-settings to these fields through Spring Boot, reading
 * them from netCalnevanSettings.yml in the configured directory via the YAML property source
 * factory. If that file is missing it is skipped, so unset fields keep their Java defaults (0,
 * false, null). Every setter follows one pattern: read the old value, assign the new one, then
 * fire a property change under the field's name. Listeners registered on the base class therefore
 * learn of each change, whether it comes from binding or from code. The storage identifier
 * annotation gives the settings the name netCalnevanSettings.
 */
package org.calnevan.wizard.gateway.config;

import org.calnevan.wizard.common.model.settings.AbstractSettings;
import org.calnevan.wizard.common.model.settings.NetCalnevanSettingsInterface;
import org.calnevan.wizard.common.model.settings.annotation.SettingsIdentifier;
import org.calnevan.wizard.common.model.settings.configuration.YamlPropertySourceFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;

/**
 * The settings of the netCalnevan links: the unique id of this end, the pairing (timeout and the directory of the
 * pairing store) and the announcement of the service.
 */
@ConfigurationProperties(prefix = "net-calnevan-settings")
@SettingsIdentifier(storageIdentifier = "netCalnevanSettings")
@PropertySource(value = "file:${wizard.configuration.file-location}/netCalnevanSettings.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
public class NetCalnevanSettings extends AbstractSettings implements NetCalnevanSettingsInterface {
    /**
     * Fixed serial version, so serialized settings stay readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, unlike the other numbers, so it is null when no unique id has been configured.
     */
    private Long netCalnevanUniqueId;

    /**
     * Stays 0 when no property source sets it, so callers cannot tell an unset value from zero.
     */
    private int pairingTimeout;

    /**
     * Null when not configured; the setter stores the string as given without checking it.
     */
    private String pairingStoreLocation;

    private int interfacePortDiscoveryNetCalnevan;

    /**
     * The boolean flags default to false, so each reads as off unless a property source sets it.
     */
    private boolean discoveryEnabled;

    private boolean discoveryUpnpEnabled;

    private String discoveryServiceName;

    private String discoveryDisplayName;

    private String jmDnsName;

    private boolean periodicSearchmDnsEnabled;

    @Override
    public Long getNetCalnevanUniqueId() {
        return netCalnevanUniqueId;
    }

    @Override
    public void setNetCalnevanUniqueId(Long netCalnevanUniqueId) {
        // The old value is captured before the assignment so the event can report both values.
        Long oldValue = this.netCalnevanUniqueId;
        this.netCalnevanUniqueId = netCalnevanUniqueId;
        // Fired after the field is written, so a listener that calls the getter already sees the
        // new value.
        firePropertyChange("netCalnevanUniqueId", oldValue, netCalnevanUniqueId);
    }

    @Override
    public int getPairingTimeout() {
        return pairingTimeout;
    }

    @Override
    public void setPairingTimeout(int pairingTimeout) {
        int oldValue = this.pairingTimeout;
        this.pairingTimeout = pairingTimeout;
        firePropertyChange("pairingTimeout", oldValue, pairingTimeout);
    }

    @Override
    public String getPairingStoreLocation() {
        return pairingStoreLocation;
    }

    @Override
    public void setPairingStoreLocation(String pairingStoreLocation) {
        String oldValue = this.pairingStoreLocation;
        this.pairingStoreLocation = pairingStoreLocation;
        firePropertyChange("pairingStoreLocation", oldValue, pairingStoreLocation);
    }

    @Override
    public int getInterfacePortDiscoveryNetCalnevan() {
        return interfacePortDiscoveryNetCalnevan;
    }

    @Override
    public void setInterfacePortDiscoveryNetCalnevan(int interfacePortDiscoveryNetCalnevan) {
        int oldValue = this.interfacePortDiscoveryNetCalnevan;
        this.interfacePortDiscoveryNetCalnevan = interfacePortDiscoveryNetCalnevan;
        // The event name must equal the field name; listeners that filter events by name miss the
        // change if the two drift apart.
        firePropertyChange("interfacePortDiscoveryNetCalnevan", oldValue, interfacePortDiscoveryNetCalnevan);
    }

    @Override
    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    @Override
    public void setDiscoveryEnabled(boolean discoveryEnabled) {
        boolean oldValue = this.discoveryEnabled;
        this.discoveryEnabled = discoveryEnabled;
        // Binding goes through these setters too, so loading the file fires one event per bound
        // property.
        firePropertyChange("discoveryEnabled", oldValue, discoveryEnabled);
    }

    @Override
    public boolean isDiscoveryUpnpEnabled() {
        return discoveryUpnpEnabled;
    }

    @Override
    public void setDiscoveryUpnpEnabled(boolean discoveryUpnpEnabled) {
        boolean oldValue = this.discoveryUpnpEnabled;
        this.discoveryUpnpEnabled = discoveryUpnpEnabled;
        firePropertyChange("discoveryUpnpEnabled", oldValue, discoveryUpnpEnabled);
    }

    @Override
    public String getDiscoveryServiceName() {
        return discoveryServiceName;
    }

    @Override
    public void setDiscoveryServiceName(String discoveryServiceName) {
        String oldValue = this.discoveryServiceName;
        this.discoveryServiceName = discoveryServiceName;
        firePropertyChange("discoveryServiceName", oldValue, discoveryServiceName);
    }

    @Override
    public String getDiscoveryDisplayName() {
        return discoveryDisplayName;
    }

    @Override
    public void setDiscoveryDisplayName(String discoveryDisplayName) {
        String oldValue = this.discoveryDisplayName;
        this.discoveryDisplayName = discoveryDisplayName;
        firePropertyChange("discoveryDisplayName", oldValue, discoveryDisplayName);
    }

    @Override
    public String getJmDnsName() {
        return jmDnsName;
    }

    @Override
    public void setJmDnsName(String jmDnsName) {
        String oldValue = this.jmDnsName;
        this.jmDnsName = jmDnsName;
        firePropertyChange("jmDnsName", oldValue, jmDnsName);
    }

    @Override
    public boolean isPeriodicSearchmDnsEnabled() {
        return periodicSearchmDnsEnabled;
    }

    @Override
    public void setPeriodicSearchmDnsEnabled(boolean periodicSearchmDnsEnabled) {
        boolean oldValue = this.periodicSearchmDnsEnabled;
        this.periodicSearchmDnsEnabled = periodicSearchmDnsEnabled;
        // Like the other setters, this neither validates the value nor skips the event when the
        // value is unchanged; any skipping is left to the base class.
        firePropertyChange("periodicSearchmDnsEnabled", oldValue, periodicSearchmDnsEnabled);
    }
}
