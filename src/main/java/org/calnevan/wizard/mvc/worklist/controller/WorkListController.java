/*
 * Listens to connection status changes. When a connection reaches the connected phase, it scans
 * that connection's nodes and queues one item for each node whose product offers default labels
 * with no stored decision yet. The status callback may run off the Swing thread, so items are
 * added through invokeLater. The view is created lazily by start and shares the list model.
 * Applying an item looks the action up by the exact class of the item's event, runs it against the
 * desktop and removes the item only when the action returns normally.
 */
package org.calnevan.wizard.mvc.worklist.controller;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.swing.SwingUtilities;

import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.RelativeDockablePosition;

import org.calnevan.jbidibc.core.schema.exception.InvalidContentException;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.wizard.api.event.DefaultLabelsWorkListItemEvent;
import org.calnevan.wizard.api.event.WorkListItemEvent;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.notification.ConnectionInfo;
import org.calnevan.wizard.api.notification.ConnectionState.ConnectionPhase;
import org.calnevan.wizard.client.common.exception.UserActionAbortedException;
import org.calnevan.wizard.client.common.view.DockUtils;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.mvc.worklist.controller.actions.ApplyDefaultLabelsAction;
import org.calnevan.wizard.mvc.worklist.controller.actions.WorkListAction;
import org.calnevan.wizard.mvc.worklist.controller.listener.WorkListControllerListener;
import org.calnevan.wizard.mvc.worklist.model.WorkItemListModel;
import org.calnevan.wizard.mvc.worklist.model.WorkItemModel;
import org.calnevan.wizard.mvc.worklist.view.WorkListView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the work list: when a connection has connected, each of its nodes whose product has default labels, neither
 * applied nor ignored, gets an item. Applying an item runs the action of its event class; the item is dropped unless
 * the action was aborted.
 */
public class WorkListController implements WorkListControllerListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkListController.class);

    private final DockingDesktop desktop;

    private final ConnectionService connectionService;

    private final WizardLabelWrapper wizardLabelWrapper;

    /**
     * Map.of is immutable; the lookup uses the event's exact runtime class, so only
     * DefaultLabelsWorkListItemEvent itself finds an action.
     */
    private final Map<Class<? extends WorkListItemEvent>, WorkListAction<? extends WorkListItemEvent>> actions;

    private final WorkItemListModel workItemListModel = new WorkItemListModel();

    private WorkListView workListView;

    public WorkListController(final DockingDesktop desktop, final ConnectionService connectionService,
        final WizardLabelWrapper wizardLabelWrapper, final ApplyDefaultLabelsAction applyDefaultLabelsAction) {
        this.desktop = desktop;
        this.connectionService = connectionService;
        this.wizardLabelWrapper = wizardLabelWrapper;
        this.actions = Map.of(DefaultLabelsWorkListItemEvent.class, applyDefaultLabelsAction);
    }

    @PostConstruct
    public void subscribeConnections() {
        connectionService.subscribeConnectionStatusChanges(this::connectionStatusChanged,
            error -> LOGGER.warn("The connection status change caused an error.", error));
    }

    public WorkItemListModel getWorkItemListModel() {
        return workItemListModel;
    }

    private void connectionStatusChanged(final ConnectionInfo info) {
        // Every phase other than connected is ignored; only that one triggers the scan.
        if (info.getConnectionState().getActualPhase() != ConnectionPhase.CONNECTED) {
            return;
        }
        for (NodeInterface node : connectionService.find(info.getConnectionId()).getNodeProvider().getNodes()) {
            long uniqueId = node.getUniqueId();
            // The product id is derived from the unique id; both the availability check and the
            // open check must hold.
            if (wizardLabelWrapper.isDefaultLabelsAvailable(uniqueId, ProductUtils.getPid(uniqueId))
                && isDefaultLabelsOpen(uniqueId)) {
                // The event's last argument is the node's stored string at index 0.
                DefaultLabelsWorkListItemEvent event = new DefaultLabelsWorkListItemEvent(info.getConnectionId(),
                    uniqueId, node.getNode().getStoredString(0));
                // The event is captured in the lambda, and the model is changed only on the event
                // dispatch thread.
                SwingUtilities.invokeLater(() -> workItemListModel.addWorkListItem(event));
            }
        }
    }

    /**
     * @return {@code true} if the default labels of the node were neither applied nor ignored, or its labels file
     *         can't be read, which the action then reports
     */
    private boolean isDefaultLabelsOpen(long uniqueId) {
        try {
            // A null result means no decision about the default labels has been stored for the
            // node.
            return wizardLabelWrapper.getDefaultLabelsApplied(uniqueId) == null;
        }
        catch (InvalidContentException ex) {
            LOGGER.warn("Read the labels of node {} failed.", ByteUtils.getUniqueIdAsString(uniqueId), ex);
            // Returning true keeps the node in the list when its labels can't be read.
            return true;
        }
    }

    /**
     * Docks the work list, or brings it to front if it is docked already.
     */
    public void start() {
        // The view and its state listener are created together, and only once.
        if (workListView == null) {
            workListView = new WorkListView(workItemListModel, this);
            // Unregistered when closed, so the desktop lists only open views.
            desktop.addDockableStateChangeListener(event -> {
                // Matched by identity, so state changes of other dockables are ignored.
                if (event.getNewState().getDockable() == workListView && event.getNewState().isClosed()) {
                    desktop.unregisterDockable(workListView);
                }
            });
        }
        DockableState state = desktop.getDockableState(workListView);
        // The state is null when the view was never docked or has been unregistered after closing;
        // in both cases it is docked again on the right.
        if (state == null || state.isClosed()) {
            desktop.addDockable(workListView, RelativeDockablePosition.RIGHT);
        }
        else {
            // Otherwise the view is already open and is only brought to front.
            DockUtils.selectWindow(workListView);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void applyAction(final WorkItemModel workItemModel) {
        WorkListItemEvent event = workItemModel.getWorkListItemEvent();
        // The map pairs each event class with an action for that class, which this cast relies on.
        WorkListAction<WorkListItemEvent> action = (WorkListAction<WorkListItemEvent>) actions.get(event.getClass());
        try {
            action.apply(desktop, event);
            // Reached only when apply returns normally; any other exception leaves the item in the
            // list and propagates.
            workItemListModel.removeWorkListItem(workItemModel);
        }
        catch (UserActionAbortedException ex) {
            // An aborted action keeps the item, so the user can apply it later.
            LOGGER.info("The work item is kept, the action was not performed: {}", ex.getMessage());
        }
    }
}
