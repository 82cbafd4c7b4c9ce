/*
 * Registers the firmware repository client pieces in the Spring context and pulls in the
 * FirmwareRepoSettings configuration. Both beans are lazy. The settings panel gets the repo
 * settings plus a developer-mode flag. The controller gets the docking desktop, settings, lookup
 * service, status bar and repo service.
 */
package org.calnevan.wizard.firmwarerepo.client.config;

import com.vlsolutions.swing.docking.DockingDesktop;

import org.calnevan.wizard.api.LookupService;
import org.calnevan.wizard.common.model.settings.FirmwareRepoSettingsInterface;
import org.calnevan.wizard.common.view.statusbar.StatusBar;
import org.calnevan.wizard.firmwarerepo.client.controller.FirmwareRepoController;
import org.calnevan.wizard.firmwarerepo.client.preferences.FirmwareRepoSettingsPanel;
import org.calnevan.wizard.firmwarerepo.config.FirmwareRepoSettings;
import org.calnevan.wizard.firmwarerepo.core.FirmwareRepoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Import(FirmwareRepoSettings.class)
public class FirmwareRepoClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareRepoClientConfig.class);

    /**
     * The bean is lazy, so the panel is only built and this line only logged when something first
     * asks for it, not at context start.
     */
    @Bean
    @Lazy
    public FirmwareRepoSettingsPanel firmwareRepoSettingsPanel(FirmwareRepoSettingsInterface firmwareRepoSettings,
        @Value("${wizard.developer-mode:false}") boolean developerModeEnabled) {
        LOGGER.info("Create new instance of FirmwareRepoSettingsPanel.");
        // The flag is false unless the property wizard.developer-mode is set, because of the
        // default after the colon.
        return new FirmwareRepoSettingsPanel(firmwareRepoSettings, developerModeEnabled);
    }

    /**
     * Like the panel, the controller is created only on first request, so a dependency among its
     * five parameters that cannot be resolved fails then rather than at context start.
     */
    @Bean
    @Lazy
    public FirmwareRepoController firmwareRepoController(DockingDesktop desktop,
        FirmwareRepoSettingsInterface firmwareRepoSettings, LookupService lookupService, StatusBar statusBar,
        FirmwareRepoService firmwareRepoService) {
        return new FirmwareRepoController(desktop, firmwareRepoSettings, lookupService, statusBar,
            firmwareRepoService);
    }
}
