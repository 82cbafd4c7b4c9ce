/*
 * Shows the subscribed clients as a sortable table in a view docked on a DockingDesktop. The
 * constructor sets up the dock key and registers a state listener on the desktop. When this view
 * closes, that listener removes itself, unregisters the view, drops any selection listener and
 * calls viewClosed on the controller listener. initComponents builds the content: the table reads
 * the subscriber list through a SelectionInList, so the table and the selection index share one
 * holder. An overlay shows the empty-table text whenever there are no rows. getComponent returns
 * null until initComponents has run.
 */
package org.calnevan.wizard.localhost.client.view;

import com.jgoodies.binding.adapter.SingleListSelectionAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.Paddings;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabelBuilder;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.event.DockableSelectionListener;
import com.vlsolutions.swing.docking.event.DockableStateChangeEvent;
import com.vlsolutions.swing.docking.event.DockableStateChangeListener;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.client.common.table.AbstractEmptyTable;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.localhost.client.controller.listener.LocalHostClientControllerListener;
import org.calnevan.wizard.localhost.client.model.SubscribedClientModel;
import org.calnevan.wizard.localhost.client.model.SubscribedClientTableModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHostClientView implements Dockable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalHostClientView.class);

    /**
     * Five columns with 3dlu gaps; the table spans all of them and the last column takes any extra
     * width.
     */
    private static final String ENCODED_DIALOG_COLUMN_SPECS = "pref, 3dlu, pref, 3dlu, fill:pref:grow";

    /**
     * A single row of at least 50dlu that fills and grows, so the table gets all the vertical
     * space.
     */
    private static final String ENCODED_DIALOG_ROW_SPECS = "fill:50dlu:grow";

    private JComponent contentPanel;

    private final DockingDesktop desktop;

    private final LocalHostClientControllerListener controllerListener;

    private final DockableStateChangeListener dockableStateChangeListener;

    private DockableSelectionListener dockableSelectionListener;

    /**
     * Created in initComponents; its selection index holder also backs the table's selection
     * model.
     */
    private SelectionInList<SubscribedClientModel> subscriberSelection;

    private final SubscribedClientTableModel subscribedClientTableModel;

    public LocalHostClientView(DockingDesktop desktop, LocalHostClientControllerListener controllerListener,
        final SubscribedClientTableModel subscribedClientTableModel) {
        this.desktop = desktop;
        this.controllerListener = controllerListener;
        this.subscribedClientTableModel = subscribedClientTableModel;

        // The key is a field of DockKeys, not of this view, so the name and flags set here apply
        // wherever that key is used.
        DockKeys.DOCKKEY_LOCALHOST_CLIENT_VIEW.setName(Resources.getString(getClass(), "title"));
        DockKeys.DOCKKEY_LOCALHOST_CLIENT_VIEW.setFloatEnabled(true);
        DockKeys.DOCKKEY_LOCALHOST_CLIENT_VIEW.setAutoHideEnabled(false);

        // add dockable state change listener
        dockableStateChangeListener = new DockableStateChangeListener() {

            @Override
            public void dockableStateChanged(DockableStateChangeEvent event) {
                LOGGER.info("The state has changed, newState: {}, prevState: {}", event.getNewState(),
                    event.getPreviousState());

                DockableState newState = event.getNewState();
                // The desktop reports state changes of every dockable, so only a change that
                // leaves this view closed triggers cleanup; all other events are just logged.
                if (newState.getDockable().equals(LocalHostClientView.this) && newState.isClosed()) {
                    LOGGER.info("The NodesClientView is closed.");

                    // The listener removes itself, so the cleanup runs once for this view.
                    desktop.removeDockableStateChangeListener(LocalHostClientView.this.dockableStateChangeListener);
                    // Unregistered, so the desktop no longer finds the closed view by its key.
                    desktop.unregisterDockable(LocalHostClientView.this);
                    if (dockableSelectionListener != null) {
                        desktop.removeDockableSelectionListener(dockableSelectionListener);
                        dockableSelectionListener = null;
                    }

                    // With a null controller listener the close still cleans up the desktop; only
                    // the notification is skipped.
                    if (controllerListener != null) {
                        LOGGER.info("Close the view.");
                        controllerListener.viewClosed();
                    }
                }
            }
        };

        // Registered at construction, so a close is caught even if initComponents was never
        // called.
        desktop.addDockableStateChangeListener(dockableStateChangeListener);

    }

    public JComponent initComponents() {

        FormBuilder dialogBuilder = null;

        // set to true to show the form debug panel
        final boolean debugDialog = false;

        if (debugDialog) {
            JPanel panel = new FormDebugPanel();
            dialogBuilder =
                FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(ENCODED_DIALOG_ROW_SPECS).panel(panel);
        }
        else {
            JPanel panel = new JPanel(new BorderLayout());
            dialogBuilder =
                FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(ENCODED_DIALOG_ROW_SPECS).panel(panel);
        }
        dialogBuilder.border(Paddings.TABBED_DIALOG);

        // add the table with subscribers
        subscriberSelection = new SelectionInList<SubscribedClientModel>(subscribedClientTableModel.getSubscriberListModel());
        // The sortable wrapper sits between the table and the adapter over the subscriber list, so
        // the table can be sorted without rebuilding the adapter.
        TableModel tableModel = new SortableTableModel(new SubscribedClientTableTableModel(subscriberSelection));
        final AbstractEmptyTable subscriberTable = new AbstractEmptyTable(tableModel,
            Resources.getString(getClass(), "empty_table")) {
            private static final long serialVersionUID = 1L;
        };
        subscriberTable.adjustRowHeight();

        // The single-selection adapter allows at most one selected row and writes its index into
        // the holder of subscriberSelection.
        subscriberTable.setSelectionModel(new SingleListSelectionAdapter(subscriberSelection.getSelectionIndexHolder()));

        final DefaultOverlayable overlayTable = new DefaultOverlayable(new JScrollPane(subscriberTable));
        // The overlay follows the table model events; it starts as the row count is.
        tableModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                // For example, when the last subscriber is removed the row count drops to 0 and
                // the overlay is shown; when one is added it is hidden again.
                overlayTable.setOverlayVisible(tableModel.getRowCount() == 0);
            }
        });

        // The empty-table text is wrapped in JIDE styled-label markup so that it is drawn in gray.
        overlayTable.addOverlayComponent(StyledLabelBuilder.createStyledLabel("{"
            + subscriberTable.getEmptyTableText() + ":f:gray}"));
        // The listener reacts only to later model events, so the current row count sets the first
        // state here.
        overlayTable.setOverlayVisible(tableModel.getRowCount() == 0);

        // The overlay with the scroll pane of the table goes into the form, so the empty-table text and the
        // scrollbar show.
        dialogBuilder.add(overlayTable).xyw(1, 1, 5);

        // Kept in the field so that getComponent can hand the same panel to the desktop.
        contentPanel = dialogBuilder.build();
        return contentPanel;
    }

    @Override
    public DockKey getDockKey() {
        return DockKeys.DOCKKEY_LOCALHOST_CLIENT_VIEW;
    }

    @Override
    public Component getComponent() {
        // Null until initComponents has built the panel.
        return contentPanel;
    }
}
