/*
 * Opens or brings to front a docked firmware repository view and fills its tree table from the
 * repository service away from the Swing event thread. start() first looks for a dockable under
 * the view's key. If there is none, it builds or reuses the view and model and docks them beside
 * the node details tabs, beside another dockable or on the right edge. It then starts an async
 * load that posts the loading state and the local and remote content to the event thread.
 * viewClosed() drops the view and model, and a finished download starts another load.
 */
package org.calnevan.wizard.firmwarerepo.client.controller;

import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.RelativeDockablePosition;
import com.vlsolutions.swing.docking.TabbedDockableContainer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import org.calnevan.api.json.types.firmware.FirmwareRepository;
import org.calnevan.wizard.api.LookupService;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.client.common.view.DockUtils;
import org.calnevan.wizard.common.model.settings.FirmwareRepoSettingsInterface;
import org.calnevan.wizard.common.view.statusbar.StatusBar;
import org.calnevan.wizard.firmwarerepo.client.controller.listener.FirmwareRepoControllerListener;
import org.calnevan.wizard.firmwarerepo.client.model.FirmwareModel;
import org.calnevan.wizard.firmwarerepo.client.model.FirmwareRepoTreeTableModel;
import org.calnevan.wizard.firmwarerepo.client.view.FirmwareRepoView;
import org.calnevan.wizard.firmwarerepo.core.FirmwareRepoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareRepoController implements FirmwareRepoControllerListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareRepoController.class);

    private final DockingDesktop desktop;

    /**
     * Null until start() creates it and again after viewClosed(), so tasks queued on the event
     * thread re-check it before touching it.
     */
    private FirmwareRepoView firmwareRepoView;

    private final LookupService lookupService;

    private final FirmwareRepoSettingsInterface firmwareRepoSettings;

    private final StatusBar statusBar;

    private final FirmwareRepoService firmwareRepoService;

    /**
     * Created and cleared together with the view; downloadFirmwareFinished() reads it to decide
     * whether a reload is still wanted.
     */
    private FirmwareRepoTreeTableModel firmwareRepoTreeTableModel;

    public FirmwareRepoController(DockingDesktop desktop, FirmwareRepoSettingsInterface firmwareRepoSettings,
        LookupService lookupService, StatusBar statusBar, FirmwareRepoService firmwareRepoService) {
        this.desktop = desktop;
        this.firmwareRepoSettings = firmwareRepoSettings;
        this.lookupService = lookupService;
        this.statusBar = statusBar;
        this.firmwareRepoService = firmwareRepoService;
    }

    public void start() {

        // Looking the key up first means a repeated start() only brings the open view to front
        // instead of docking a duplicate.
        String searchKey = "FirmwareRepoView";
        LOGGER.info("Search for view with key: {}", searchKey);
        Dockable view = desktop.getContext().getDockableByKey(searchKey);
        if (view != null) {
            LOGGER.info("Select the existing firmware repo view instead of open a new one.");
            DockUtils.selectWindow(view);
            return;
        }

        // The field can still be set when no dockable is registered under the key, in which case
        // the same view and model are docked again.
        if (firmwareRepoView == null) {
            LOGGER.info("Create new FirmwareRepoView.");
            firmwareRepoView = new FirmwareRepoView(desktop, this, statusBar);

            firmwareRepoTreeTableModel = new FirmwareRepoTreeTableModel(lookupService);
            firmwareRepoView.initComponents(firmwareRepoTreeTableModel);
        }
        else {
            LOGGER.info("Reuse the firmwareRepoView.");
        }

        DockableState[] dockables = desktop.getDockables();
        LOGGER.info("Current dockables: {}", (Object) dockables);
        // With one dockable or none there is nothing to place the view beside, so it goes to the
        // right edge of the desktop.
        if (dockables.length > 1) {
            DockableState tabPanelNodeDetails = null;
            for (DockableState dockable : dockables) {
                if (DockKeys.DOCKKEY_TAB_PANEL.equals(dockable.getDockable().getDockKey())) {
                    LOGGER.info("Found the tab panel dockable.");
                    tabPanelNodeDetails = dockable;
                    break;
                }
            }

            // Fallback target is the second dockable, an index that exists because of the length
            // check; the view is split to its right unless the tab panel was found.
            Dockable dock = desktop.getDockables()[1].getDockable();
            // look if we have the tabbed panel showing the node details
            if (tabPanelNodeDetails != null) {
                LOGGER.info("Add the firmwareRepoView next to the node details panel.");

                dock = tabPanelNodeDetails.getDockable();
                TabbedDockableContainer container = DockingUtilities.findTabbedDockableContainer(dock);

                // The tab count puts the new tab last, e.g. with three tabs order is 3 and it
                // becomes the fourth; without a container it goes in at 0.
                int order = 0;
                if (container != null) {
                    order = container.getTabCount();
                }
                LOGGER.info("Add new firmwareRepoView at order: {}", order);
                desktop.createTab(dock, firmwareRepoView, order, true);
            }
            else {
                desktop.split(dock, firmwareRepoView, DockingConstants.SPLIT_RIGHT);
            }
        }
        else {
            desktop.addDockable(firmwareRepoView, RelativeDockablePosition.RIGHT);
        }

        // Load the repo content
        LOGGER.info("Start task to load the repo content async.");
        // runAsync without an executor runs on the common fork-join pool, so start() returns right
        // after docking and the service call stays off the event thread.
        CompletableFuture
            .runAsync(() -> loadRepoContent(firmwareRepoTreeTableModel));
    }

    /**
     * The model is passed in rather than read from the field, so the callbacks fill the instance
     * this load began with even if viewClosed() clears the field meanwhile.
     */
    private void loadRepoContent(final FirmwareRepoTreeTableModel firmwareRepoTableModel) {
        LOGGER.info("Load the repo content.");

        try {
            // start loading
            LOGGER.info("Show the loading animation.");
            // Swing components are touched only through invokeLater, and the null check covers a
            // view closed before the queued task runs.
            SwingUtilities.invokeLater(() -> {
                if (firmwareRepoView != null) {
                    firmwareRepoView.startLoading();
                }
            });

            // Local and remote results arrive through separate callbacks, each posting its own
            // model update and row expansion.
            firmwareRepoService.loadRepoContent(localRepo -> publishLocalRepo(firmwareRepoTableModel, localRepo),
                remoteRepo -> publishRemoteRepo(firmwareRepoTableModel, remoteRepo));
        }
        catch (Exception ex) {
            LOGGER.warn("Get the firmware repo content failed.", ex);
        }
        finally {
            // stop loading
            SwingUtilities.invokeLater(() -> {
                if (firmwareRepoView != null) {
                    firmwareRepoView.finishLoading();
                }
            });
        }
    }

    @Override
    public void viewClosed() {
        LOGGER.info("The view is closed.");
        // Clearing both makes the next start() create a fresh view and model instead of reusing
        // these.
        this.firmwareRepoView = null;
        this.firmwareRepoTreeTableModel = null;
    }

    private void publishRemoteRepo(final FirmwareRepoTreeTableModel firmwareRepoTreeTableModel,
        List<FirmwareRepository> firmwareRepositories) {
        // A null list is skipped, leaving the model's current remote content as it was.
        if (firmwareRepositories != null) {
            SwingUtilities.invokeLater(() -> {
                firmwareRepoTreeTableModel.setRemoteRepoContent(firmwareRepositories);
                if (firmwareRepoView != null) {
                    firmwareRepoView.expandAllRows();
                }
            });
        }
    }

    private void publishLocalRepo(final FirmwareRepoTreeTableModel firmwareRepoTreeTableModel,
        List<FirmwareRepository> localFirmware) {
        if (localFirmware != null) {
            SwingUtilities.invokeLater(() -> {
                // Expanding in the same event-thread task as the model update means the new rows
                // are already present when they are expanded.
                firmwareRepoTreeTableModel.setLocalRepoContent(localFirmware);
                if (firmwareRepoView != null) {
                    firmwareRepoView.expandAllRows();
                }
            });
        }
    }

    @Override
    public Path downloadFirmware(FirmwareModel firmwareModel) {
        LOGGER.info("Download firmware, firmwareModel: {}", firmwareModel);

        String remoteLink = firmwareModel.getRemoteLink();
        Integer manufacturerId = firmwareModel.getManufacturer().getId();
        Integer manufacturerExtendedId = firmwareModel.getManufacturer().getExtendedId();
        String filename = firmwareModel.getFilename();
        LOGGER.info("Fetched remoteLink: {}", remoteLink);

        return firmwareRepoService.downloadFirmwareFileFromRemoteRepository(remoteLink, manufacturerId,
            manufacturerExtendedId, filename);
    }

    @Override
    public void downloadFirmwareFinished() {
        LOGGER.info("The download of firmware has finished. Start task to load the repo content async.");
        CompletableFuture
            .runAsync(() -> {
                // The flag is reset before the reload starts, on the common pool like the load in
                // start().
                firmwareRepoService.resetRepoLoadedFlag();

                // The view may have been closed and cleared while the download ran.
                final FirmwareRepoTreeTableModel treeTableModel = firmwareRepoTreeTableModel;
                if (treeTableModel != null) {
                    loadRepoContent(treeTableModel);
                }
            });
    }

}
