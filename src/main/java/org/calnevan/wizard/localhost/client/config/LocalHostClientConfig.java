/*
 * Spring configuration that builds the localhost settings panel and the localhost client
 * controller, each only when first requested because of the lazy flag. The panel gets the injected
 * settings. The controller gets the docking desktop, the node list provider and a connection id
 * supplier.
 */
package org.calnevan.wizard.localhost.client.config;

import com.vlsolutions.swing.docking.DockingDesktop;

import org.calnevan.wizard.api.model.NodeListProvider;
import org.calnevan.wizard.common.model.settings.LocalHostSettingsInterface;
import org.calnevan.wizard.localhost.client.controller.LocalHostClientController;
import org.calnevan.wizard.localhost.client.preferences.LocalHostSettingsPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class LocalHostClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalHostClientConfig.class);

    @Bean
    @Lazy
    LocalHostSettingsPanel localHostSettingsPanel(final LocalHostSettingsInterface localHostSettings) {
        LOGGER.info("Create new instance of LocalHostSettingsPanel.");

        return new LocalHostSettingsPanel(localHostSettings);
    }

    @Bean
    @Lazy
    LocalHostClientController localHostClientController(final DockingDesktop desktop,
        final NodeListProvider nodeListProvider) {
        // The supplier asks the provider for its connection id on every get() call, so the
        // controller always compares against the provider's current id rather than one fixed here.
        return new LocalHostClientController(desktop, nodeListProvider, () -> nodeListProvider.getConnectionId());
    }
}
