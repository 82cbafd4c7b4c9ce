/*
 * Declares the nodes client controller bean. The controller gets suppliers rather than values, so
 * every call reads the current state; the node-provider supplier yields null whenever the "main"
 * connection is not connected.
 */
package org.calnevan.wizard.nodes.client.config;

import com.vlsolutions.swing.docking.DockingDesktop;

import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.client.common.controller.NodeSelectionProvider;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.nodes.client.controller.NodesClientController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * The controller is lazy, so it is created when the menu entry is first used. It works on the nodes of the
 * connection "main", as long as that connection is open.
 */
@Configuration
public class NodesClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodesClientConfig.class);

    private static final String CONNECTION_ID = "main";

    @Bean
    @Lazy
    NodesClientController nodesClientController(final DockingDesktop desktop,
        final ConnectionService connectionService, final NodeSelectionProvider nodeSelectionProvider,
        final SettingsService settingsService, final NodeService nodeService,
        final WizardLabelWrapper wizardLabelWrapper) {
        LOGGER.info("Create new instance of NodesClientController.");

        // This supplier is evaluated on each get, so the controller sees connects and disconnects
        // made after it was built, and it must cope with null.
        return new NodesClientController(desktop,
            () -> connectionService.isConnected(CONNECTION_ID)
                ? connectionService.find(CONNECTION_ID).getNodeProvider() : null,
            () -> nodeSelectionProvider, settingsService, nodeService, CONNECTION_ID, wizardLabelWrapper);
    }
}
