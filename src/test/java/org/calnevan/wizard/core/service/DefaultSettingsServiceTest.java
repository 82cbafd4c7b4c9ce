/*
 * Checks that settings survive a restart: a Spring context with SettingsConfig and
 * DefaultSettingsService is started twice over the same temporary directory, passed in as the
 * configuration file location. The first context changes the window position and size, a working
 * directory, a connection configuration and the start time, then stores them through
 * SettingsService; the second context must read them back. A second test passes the list from
 * getConnectionConfigurations back to setConnectionConfigurations and checks that it still holds
 * its one entry.
 */
package org.calnevan.wizard.core.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.time.LocalTime;

import org.calnevan.wizard.common.model.settings.ConnectionConfiguration;
import org.calnevan.wizard.common.model.settings.types.Dimension;
import org.calnevan.wizard.common.model.settings.types.Point;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.config.SettingsConfig;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.model.settings.WizardSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class DefaultSettingsServiceTest {

    /**
     * JUnit makes and deletes this directory for each test; both contexts in a test share it.
     */
    @TempDir
    File configDir;

    private ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(SettingsConfig.class, DefaultSettingsService.class)
            .web(WebApplicationType.NONE).run("--wizard.configuration.file-location=" + configDir);
    }

    @Test
    void storedSettingsAreReadBackOnNextStart() {
        // try-with-resources closes the first context before the second starts, so the second sees
        // only what was written to the directory.
        try (ConfigurableApplicationContext context = start()) {
            WizardSettings wizardSettings = context.getBean(WizardSettings.class);
            wizardSettings.saveWindowPosition(new Point(12, 34), new Dimension(800, 600), 0);
            wizardSettings.setWorkingDirectory("scriptClientView", "/tmp/scripts");
            GlobalSettings globalSettings = context.getBean(GlobalSettings.class);
            globalSettings.addConnectionConfiguration(
                new ConnectionConfiguration().withId("main").withConnectionProvider("Simulation"));
            globalSettings.setStartTime(LocalTime.of(7, 30));
            // Writes the changed settings into the configuration directory before the context
            // closes.
            context.getBean(SettingsService.class).storeSettings();
        }

        try (ConfigurableApplicationContext context = start()) {
            WizardSettings wizardSettings = context.getBean(WizardSettings.class);
            // Only the y value 34 and the width 800 are checked after the restart, standing for
            // the saved position and size.
            assertThat(wizardSettings.getFrame().getPosition().getY()).isEqualTo(34);
            assertThat(wizardSettings.getFrame().getSize().getWidth()).isEqualTo(800);
            assertThat(wizardSettings.getWorkingDirectory("scriptClientView")).isEqualTo("/tmp/scripts");
            GlobalSettings globalSettings = context.getBean(GlobalSettings.class);
            assertThat(globalSettings.getConnectionConfigurations()).extracting(ConnectionConfiguration::getId)
                .containsExactly("main");
            assertThat(globalSettings.getStartTime()).isEqualTo(LocalTime.of(7, 30));
        }
    }

    @Test
    void theConnectionListOfTheGetterCanBeSetAgain() {
        GlobalSettings globalSettings = new GlobalSettings();
        globalSettings.addConnectionConfiguration(new ConnectionConfiguration().withId("main"));

        // The argument is whatever the getter returned, which may be the setter's own list;
        // containsExactly then demands exactly one "main" entry, not zero and not two.
        globalSettings.setConnectionConfigurations(globalSettings.getConnectionConfigurations());

        assertThat(globalSettings.getConnectionConfigurations()).extracting(ConnectionConfiguration::getId)
            .containsExactly("main");
    }
}
