/*
 * Holds two boolean switches, one for the local-host client and one for the local-host service, as
 * a Spring Boot configuration-properties bean. Each setter stores the new value and then passes
 * the property name, old value and new value to the inherited firePropertyChange.
 */
package org.calnevan.wizard.localhost.config;

import org.calnevan.wizard.common.model.settings.AbstractSettings;
import org.calnevan.wizard.common.model.settings.LocalHostSettingsInterface;
import org.calnevan.wizard.common.model.settings.annotation.SettingsIdentifier;
import org.calnevan.wizard.common.model.settings.configuration.YamlPropertySourceFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.validation.annotation.Validated;

/**
 * Spring binds both flags from keys under this prefix; the YAML file in the directory given by
 * wizard.configuration.file-location is skipped when absent, leaving the flags false unless
 * another source sets them.
 */
@ConfigurationProperties(prefix = "wizardmodule-local-host-configuration")
@SettingsIdentifier(
    storageIdentifier = "wizardmodule_localHostConfiguration")
@PropertySource(
    value = "file:${wizard.configuration.file-location}/wizardmodule_localHostConfiguration.yml",
    factory = YamlPropertySourceFactory.class,
    ignoreResourceNotFound = true)
@Validated
public class LocalHostSettings extends AbstractSettings implements LocalHostSettingsInterface {

    private static final long serialVersionUID = 1L;

    private boolean localHostClientEnabled;

    private boolean localHostServiceEnabled;

    @Override
    public boolean isLocalHostClientEnabled() {
        return localHostClientEnabled;
    }

    @Override
    public void setLocalHostClientEnabled(boolean localHostClientEnabled) {
        // The old value is read before assignment so the change notification can carry both
        // values.
        boolean oldValue = this.localHostClientEnabled;
        this.localHostClientEnabled = localHostClientEnabled;
        // The name string matches the property name, so listeners can tell which flag changed.
        firePropertyChange("localHostClientEnabled", oldValue, this.localHostClientEnabled);
    }

    @Override
    public boolean isLocalHostServiceEnabled() {
        return localHostServiceEnabled;
    }

    @Override
    public void setLocalHostServiceEnabled(boolean localHostServiceEnabled) {
        boolean oldValue = this.localHostServiceEnabled;
        this.localHostServiceEnabled = localHostServiceEnabled;
        firePropertyChange("localHostServiceEnabled", oldValue, this.localHostServiceEnabled);
    }

}
