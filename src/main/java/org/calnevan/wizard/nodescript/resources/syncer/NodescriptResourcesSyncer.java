/*
 * Copies the nodescript help resources from the classpath into the user's configuration directory
 * once Spring reports that the application is ready. The ready-event handler calls syncResources.
 * That method resolves the res:data/help source and a target path under the configured directory.
 * It then hands both to syncDirectory, which creates the target if needed and runs a Commons VFS
 * Ant SyncTask limited to the instruction subtree. Failures are logged and shown as a red console
 * message event instead of being thrown from the listener.
 */
package org.calnevan.wizard.nodescript.resources.syncer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.tasks.SyncTask;
import org.apache.tools.ant.Project;
import org.calnevan.wizard.api.model.event.ConsoleMessageEvent;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.common.service.SettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

/**
 * The syncer for the resources that are necessary for the nodescripts.
 */
public class NodescriptResourcesSyncer implements ResourcesSyncer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodescriptResourcesSyncer.class);

    /**
     * The source is read through the res: scheme, so it depends on the provider installed by the
     * auto-configuration.
     */
    private static final String HELP_PATH = "data/help";

    /**
     * This path is relative: getUserPath resolves it against the configured directory rather than
     * the working directory.
     */
    private static final String INSTRUCTION_PATH = "data/wizard/help/instruction";

    private final SettingsService settingsService;

    private final ApplicationEventPublisher applicationEventPublisher;

    public NodescriptResourcesSyncer(
        final SettingsService settingsService,
        final ApplicationEventPublisher applicationEventPublisher) {
        this.settingsService = settingsService;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public void syncResources() throws FileSystemException {
        LOGGER.info("Sync the nodescript resources.");

        // Get the file system manager
        FileSystemManager fsManager = VFS.getManager();

        final String targetPath = getUserPath(INSTRUCTION_PATH);

        // The include pattern is relative to the source directory, so only entries under
        // data/help/instruction take part in the sync.
        syncDirectory(fsManager, "res:" + HELP_PATH, targetPath, "instruction/**");
        LOGGER.info("Sync the nodescript resources has finished.");
    }

    private void syncDirectory(
        final FileSystemManager fsManager, String source, String target, String includes)
        throws FileSystemException {
        // Locate the source directory
        FileObject sourceDir = fsManager.resolveFile(source);

        LOGGER.info("Current sourceDir: {}", sourceDir);

        // Locate the destination directory
        FileObject targetDir = fsManager.resolveFile(target);

        LOGGER.info("Current targetDir: {}", targetDir.getPath());

        // Create the destination directory if it does not exist
        if (!targetDir.exists()) {
            LOGGER.info("The targetDir does nit exist. Create the targetDir: {}", targetDir.getPath());
            try {
                // IO failures are rewrapped as FileSystemException so that callers deal with a
                // single checked type, and the ready-event handler catches exactly that type.
                Files.createDirectories(targetDir.getPath());
            } catch (IOException ex) {
                LOGGER.warn("Create targetDir failed.", ex);
                throw new FileSystemException("Create targetDir failed.", ex);
            }
        }

        SyncTask syncTask = new SyncTask();
        // An Ant task needs an owning Project before it can execute, so a new empty one is
        // supplied for this standalone run.
        syncTask.setProject(new Project());
        // Both ends are passed as URI strings, so the task resolves them through VFS again,
        // including the res: scheme for the source.
        syncTask.setSrcDir(sourceDir.getPublicURIString());
        syncTask.setDestDir(targetDir.getPublicURIString());
        syncTask.setIncludes(includes);
        syncTask.execute();
    }

    private String getUserPath(String subDir) {
        // For example, a config dir of /opt/cfg with subDir data/wizard/help/instruction gives
        // /opt/cfg/data/wizard/help/instruction.
        String labelPath = settingsService.getMiscSettings().getCalnevanConfigDir();
        File fileUser = new File(labelPath, subDir);
        return fileUser.getPath();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void handleApplicationReadyEvent() {
        LOGGER.info("The application is ready. Start the resource syncer.");

        // Only FileSystemException is caught here, so any runtime exception from the sync still
        // propagates out of the listener.
        try {
            syncResources();
        } catch (FileSystemException ex) {
            LOGGER.warn("Sync the nodescript resources has failed.", ex);

            // Besides the log entry, the failure reason is shown to the user through a console
            // message event.
            applicationEventPublisher.publishEvent(
                new ConsoleMessageEvent(
                    ConsoleColor.red,
                    "Sync the nodescript resources has failed. Reason: " + ex.getMessage(),
                    true));
        }
    }
}
