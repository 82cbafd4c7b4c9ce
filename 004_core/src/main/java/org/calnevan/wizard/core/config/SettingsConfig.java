package org.calnevan.wizard.core.config;

import com.vlsolutions.swing.docking.DockingDesktop;

import org.calnevan.wizard.common.model.settings.configuration.YamlPropertySourceFactory;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.model.settings.MiscSettings;
import org.calnevan.wizard.core.model.settings.WizardSettings;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

/**
 * Registers the settings beans, bound from their files in the configuration directory, and the docking desktop of
 * the main window.
 */
@Configuration
@Import({ GlobalSettings.class, WizardSettings.class, MiscSettings.class })
@PropertySource(value = "file:${wizard.configuration.file-location}/globalSettings.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
@PropertySource(value = "file:${wizard.configuration.file-location}/wizardSettings.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
@PropertySource(value = "file:${wizard.configuration.file-location}/miscSettings.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
public class SettingsConfig {

    @Bean
    public DockingDesktop desktop() {
        return new DockingDesktop();
    }
}
