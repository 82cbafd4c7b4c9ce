/*
 * Spring configuration that builds the nodescript resource syncer bean. Before building it, the
 * configuration replaces the provider that Commons VFS uses for "res:" URIs on the global VFS
 * manager. VFS.getManager() returns a process-wide manager, so the swap affects every later res:
 * lookup, including the one the syncer makes once the application is ready.
 */
package org.calnevan.wizard.nodescript.resources.autoconfig;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.nodescript.resources.syncer.NodescriptResourcesSyncer;
import org.calnevan.wizard.nodescript.resources.syncer.SpringBootResourceFileProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NodescriptResourcesAutoConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodescriptResourcesAutoConfig.class);

    @Bean
    NodescriptResourcesSyncer nodescriptResourcesSyncer(
        final SettingsService settingsService,
        final ApplicationEventPublisher applicationEventPublisher) throws FileSystemException {

        // This runs before the syncer is constructed, so the syncer's later res: resolution
        // already goes through the replacement provider.
        installCommonsVfsBootSupport();

        return new NodescriptResourcesSyncer(settingsService, applicationEventPublisher);
    }

    /**
     * Replaces the provider registered for the vfs2 "res" scheme with the SpringBootResourceFileProvider.
     */
    public static void installCommonsVfsBootSupport() throws FileSystemException {

        // The casts require the global manager to be a DefaultFileSystemManager, because
        // removeProvider and addProvider are not part of the FileSystemManager interface.
        LOGGER.info("Replace the vfs2 ResourceFileProvider with the SpringBootResourceFileProvider.");

        ((DefaultFileSystemManager) VFS.getManager()).removeProvider("res");
        ((DefaultFileSystemManager) VFS.getManager()).addProvider("res", new SpringBootResourceFileProvider());
    }
}
