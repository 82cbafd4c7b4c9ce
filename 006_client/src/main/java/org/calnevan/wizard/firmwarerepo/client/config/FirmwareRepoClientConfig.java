package org.calnevan.wizard.firmwarerepo.client.config;

import org.calnevan.wizard.common.model.settings.FirmwareRepoSettingsInterface;
import org.calnevan.wizard.firmwarerepo.client.preferences.FirmwareRepoSettingsPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class FirmwareRepoClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareRepoClientConfig.class);

    /**
     * The bean is lazy, so the panel is only built and this line only logged when something first
     * asks for it, not at context start.
     */
    @Bean
    @Lazy
    public FirmwareRepoSettingsPanel firmwareRepoSettingsPanel(FirmwareRepoSettingsInterface firmwareRepoSettings) {
        LOGGER.info("Create new instance of FirmwareRepoSettingsPanel.");
        return new FirmwareRepoSettingsPanel(firmwareRepoSettings);
    }
}
