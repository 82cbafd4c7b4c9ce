/*
 * Registers the three settings beans and binds them from their YAML files in the configured
 * directory. If a file is missing, it is skipped, and the settings keep whatever values they get
 * without it. The converter lets fields of type LocalTime be bound from the text stored in those
 * files.
 */
package org.calnevan.wizard.core.config;

import java.time.LocalTime;

import org.calnevan.wizard.common.model.settings.configuration.YamlPropertySourceFactory;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.model.settings.MiscSettings;
import org.calnevan.wizard.core.model.settings.WizardSettings;
import org.springframework.boot.context.properties.ConfigurationPropertiesBinding;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.convert.converter.Converter;

/**
 * Registers the settings beans, bound from their files in the configuration directory.
 */
@Configuration
@EnableConfigurationProperties
@Import({ GlobalSettings.class, WizardSettings.class, MiscSettings.class })
@PropertySource(value = "file:${wizard.configuration.file-location}/globalSettings.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
@PropertySource(value = "file:${wizard.configuration.file-location}/wizardSettings.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
@PropertySource(value = "file:${wizard.configuration.file-location}/miscSettings.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
public class SettingsConfig {

    /**
     * Binds a stored time such as "06:00", as the settings service writes it.
     */
    @Bean
    @ConfigurationPropertiesBinding
    public static Converter<String, LocalTime> localTimeConverter() {
        // Is static, so Spring can create the converter before the configuration class is
        // instantiated, which binding the properties early requires.
        return new Converter<String, LocalTime>() {
            @Override
            public LocalTime convert(String source) {
                // Expects the ISO local-time form, so "06:00" becomes 06:00. Text in any other
                // form, such as "6:00", throws a DateTimeParseException and the binding fails.
                return LocalTime.parse(source);
            }
        };
    }
}
