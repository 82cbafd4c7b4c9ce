/*
 * Builds and hosts the firmware repository panel in the docking desktop. The constructor sets up
 * the dock key and a close listener. initComponents must then be called with the tree table model,
 * because getComponent returns null until it runs. The download button takes the ticked firmware
 * from the model, runs the downloads off the event thread through the controller listener, and
 * then asks the controller to reload. startLoading disables the buttons and shows the progress
 * overlay, and finishLoading undoes both.
 */
package org.calnevan.wizard.firmwarerepo.client.view;

import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.event.DockableStateChangeListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.common.view.statusbar.StatusBar;
import org.calnevan.wizard.firmwarerepo.client.controller.listener.FirmwareRepoControllerListener;
import org.calnevan.wizard.firmwarerepo.client.model.FirmwareModel;
import org.calnevan.wizard.firmwarerepo.client.model.FirmwareRepoTreeTableModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dockable view of the firmware repository: the products with their firmware as a tree table, the firmware to
 * download ticked in the first column. A click on the header of the first column expands or collapses all rows.
 */
public class FirmwareRepoView implements Dockable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareRepoView.class);

    /**
     * Preferred widths in pixels by column index; the table model must have at least nine columns
     * or getColumn fails during initComponents.
     */
    private static final int[] COLUMN_WIDTHS = { 60, 200, 120, 80, 70, 80, 100, 140, 140 };

    private final FirmwareRepoControllerListener controllerListener;

    private final StatusBar statusBar;

    /**
     * Kept in a field so the listener can remove itself when the view closes.
     */
    private DockableStateChangeListener dockableStateChangeListener;

    private JPanel contentPanel;

    private TreeTable treeTable;

    private FirmwareRepoTreeTableModel firmwareRepoTreeTableModel;

    private DefaultOverlayable overlayable;

    private InfiniteProgressPanel progressPanel;

    private JButton downloadButton;

    private JButton reloadButton;

    public FirmwareRepoView(DockingDesktop desktop, FirmwareRepoControllerListener controllerListener,
        StatusBar statusBar) {
        this.controllerListener = controllerListener;
        this.statusBar = statusBar;

        DockKeys.DOCKKEY_FIRMWARE_REPO_VIEW.setName(Resources.getString(FirmwareRepoView.class, "title"));
        DockKeys.DOCKKEY_FIRMWARE_REPO_VIEW.setFloatEnabled(true);
        DockKeys.DOCKKEY_FIRMWARE_REPO_VIEW.setAutoHideEnabled(false);

        // The desktop reports state changes of every dockable, so the listener first checks that
        // the new state is this view being closed.
        dockableStateChangeListener = event -> {
            DockableState newState = event.getNewState();
            if (newState.getDockable().equals(FirmwareRepoView.this) && newState.isClosed()) {
                LOGGER.info("The firmware repo view is closed.");
                desktop.removeDockableStateChangeListener(this.dockableStateChangeListener);
                // Unregistered, so the desktop no longer finds the closed view by its key and the next start opens
                // a new one.
                desktop.unregisterDockable(this);
                // Called last, after the view has been detached from the desktop.
                controllerListener.viewClosed();
            }
        };
        desktop.addDockableStateChangeListener(dockableStateChangeListener);
    }

    public void initComponents(final FirmwareRepoTreeTableModel firmwareRepoTreeTableModel) {
        this.firmwareRepoTreeTableModel = firmwareRepoTreeTableModel;

        // Renderers are registered globally by type and editor context. LocalDateTime gets one
        // renderer per context, so the same type can show either as a plain date and time or with
        // the update note.
        CellRendererManager.registerRenderer(LocalDate.class, new LastUpdateTableCellEditorRenderer(),
            LastUpdateTableCellEditorRenderer.CONTEXT);
        CellRendererManager.registerRenderer(LocalDateTime.class, new LastUpdateTableCellEditorRenderer(),
            LastUpdateTableCellEditorRenderer.CONTEXT);
        CellRendererManager.registerRenderer(LocalDateTime.class, new LocalStorageTableCellEditorRenderer(),
            LocalStorageTableCellEditorRenderer.CONTEXT);

        // The model is given the table that it backs.
        treeTable = new TreeTable(firmwareRepoTreeTableModel);
        firmwareRepoTreeTableModel.setTreeTable(treeTable);
        treeTable.getTableHeader().setReorderingAllowed(false);
        // The columns keep their widths in a narrow dock and the table scrolls.
        treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int column = 0; column < COLUMN_WIDTHS.length; column++) {
            treeTable.getColumnModel().getColumn(column).setPreferredWidth(COLUMN_WIDTHS[column]);
        }
        treeTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int column = treeTable.getTableHeader().columnAtPoint(e.getPoint());
                // e.getX() is measured from the header's left edge, not from the column's, so this
                // matches only the header's first 20 pixels, and only while the selection column
                // is first; turning reordering off above keeps it first.
                if (treeTable.convertColumnIndexToModel(column) == FirmwareRepoTreeTableModel.COLUMN_SELECTED
                    && e.getX() < 20) {
                    // The model's flag is flipped before the tree changes. If the table was
                    // collapsed (true), the flag becomes false and every row expands; otherwise
                    // the flag becomes true and every row collapses.
                    boolean collapsed = firmwareRepoTreeTableModel.isCollapsed();
                    firmwareRepoTreeTableModel.setCollapsed(!collapsed);
                    if (collapsed) {
                        treeTable.expandAll();
                    }
                    else {
                        treeTable.collapseAll();
                    }
                }
            }
        });

        // The progress panel overlays the scroll pane and stays hidden until startLoading.
        progressPanel = new InfiniteProgressPanel();
        overlayable = new DefaultOverlayable(new JScrollPane(treeTable), progressPanel);
        overlayable.setOverlayVisible(false);

        downloadButton = new JButton(Resources.getString(FirmwareRepoView.class, "download"));
        downloadButton.setToolTipText(Resources.getString(FirmwareRepoView.class, "download.tooltip"));
        downloadButton.addActionListener(evt -> downloadSelectedFirmware());
        reloadButton = new JButton(Resources.getString(FirmwareRepoView.class, "reload"));
        reloadButton.setToolTipText(Resources.getString(FirmwareRepoView.class, "reload.tooltip"));
        // Reading the repositories anew is what follows a download as well.
        reloadButton.addActionListener(evt -> controllerListener.downloadFirmwareFinished());

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(downloadButton);
        toolBar.add(reloadButton);

        contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(toolBar, BorderLayout.NORTH);
        contentPanel.add(overlayable, BorderLayout.CENTER);
    }

    /**
     * Runs on the event thread. With nothing ticked, it only sets a status text. Otherwise it
     * disables the buttons and downloads the ticked firmware one at a time in the common fork-join
     * pool.
     */
    private void downloadSelectedFirmware() {
        final List<FirmwareModel> selectedFirmware = firmwareRepoTreeTableModel.getSelected();
        if (selectedFirmware.isEmpty()) {
            statusBar.setStatusText(Resources.getString(FirmwareRepoView.class, "nothing-selected"));
            return;
        }
        startLoading();
        CompletableFuture.runAsync(() -> {
            int downloaded = 0;
            for (FirmwareModel firmwareModel : selectedFirmware) {
                // A failed download is logged and skipped so the remaining ones still run. Only
                // RuntimeException can reach this point, because the Runnable body allows no
                // checked exceptions.
                try {
                    Path firmwareFile = controllerListener.downloadFirmware(firmwareModel);
                    LOGGER.info("Downloaded the firmware to: {}", firmwareFile);
                    downloaded++;
                    // The model feeds the table, so the untick goes through the event thread. Only
                    // firmware that downloaded is unticked, so failed entries stay selected for
                    // another try.
                    SwingUtilities.invokeLater(() -> firmwareModel.setSelected(false));
                }
                catch (RuntimeException ex) {
                    LOGGER.warn("Download the firmware failed: {}", firmwareModel, ex);
                }
            }
            // With 3 selected and 1 failed, the message gets 2 and 3 as its arguments.
            statusBar.setStatusText(Resources.getString(FirmwareRepoView.class, "download-finished", downloaded,
                selectedFirmware.size()));
            // The buttons stay disabled after this until finishLoading is called.
            controllerListener.downloadFirmwareFinished();
        });
    }

    /**
     * Touches Swing components, so it must run on the event thread.
     */
    public void startLoading() {
        downloadButton.setEnabled(false);
        reloadButton.setEnabled(false);
        overlayable.setOverlayVisible(true);
        progressPanel.start();
    }

    public void finishLoading() {
        progressPanel.stop();
        overlayable.setOverlayVisible(false);
        downloadButton.setEnabled(true);
        reloadButton.setEnabled(true);
        // Repaints so the cells show the values of the reloaded model.
        treeTable.repaint();
    }

    public void expandAllRows() {
        treeTable.expandAll();
    }

    @Override
    public DockKey getDockKey() {
        return DockKeys.DOCKKEY_FIRMWARE_REPO_VIEW;
    }

    @Override
    public Component getComponent() {
        // Null until initComponents has run.
        return contentPanel;
    }
}
