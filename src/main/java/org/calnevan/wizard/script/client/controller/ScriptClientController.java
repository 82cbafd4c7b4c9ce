/*
 * Acts as the scripting back end of the script client. It opens and docks the client view, turns
 * script engine events into console lines and view updates, and carries out the node, accessory,
 * feedback port and dialog operations a script calls. Node access goes through the inherited
 * connection scripting for the connection main, with the node taken from the node selection; once
 * the view is closed, every connection lookup fails. The log model, the script context and the
 * current command model are shared with the view, which is created in start and dropped in
 * viewClosed.
 */
package org.calnevan.wizard.script.client.controller;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.RelativeDockablePosition;
import com.vlsolutions.swing.docking.TabbedDockableContainer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.script.ScriptCommand;
import org.calnevan.wizard.api.script.ScriptEngineListener;
import org.calnevan.wizard.api.script.ScriptStatus;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.client.common.controller.NodeSelectionProvider;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.client.common.view.DockUtils;
import org.calnevan.wizard.common.model.settings.WizardSettingsInterface;
import org.calnevan.wizard.common.script.DefaultScriptContext;
import org.calnevan.wizard.common.script.node.ConnectionNodeScripting;
import org.calnevan.wizard.common.script.switching.PortScripting;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.model.ports.InputPort;
import org.calnevan.wizard.model.ports.Port;
import org.calnevan.wizard.model.status.FeedbackPortStatus;
import org.calnevan.wizard.model.status.InputPortStatus;
import org.calnevan.wizard.script.client.controller.listener.ScriptClientControllerListener;
import org.calnevan.wizard.script.client.model.ScriptClientLogModel;
import org.calnevan.wizard.script.client.model.ScriptClientModel;
import org.calnevan.wizard.script.client.view.ScriptActionDialog;
import org.calnevan.wizard.script.client.view.ScriptClientView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the script client view and carries out its script commands on the nodes of the connection "main": the
 * selected node, or all nodes for the commands with {@code --all}.
 */
public class ScriptClientController extends ConnectionNodeScripting
    implements ScriptClientControllerListener, PortScripting, ScriptEngineListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptClientController.class);

    /**
     * The connection id passed to the parent and used for every switching node service call.
     */
    private static final String CONNECTION_ID = "main";

    private final DockingDesktop desktop;

    private final WizardSettingsInterface wizardSettings;

    private final SwitchingNodeService switchingNodeService;

    /**
     * Written from this controller's callbacks; it posts its own change events to the event
     * dispatch thread.
     */
    private final ScriptClientLogModel logModel = new ScriptClientLogModel();

    /**
     * Shared with the view and the action dialogs; scriptStatusChanged reads the script errors
     * collected here.
     */
    private final DefaultScriptContext scriptContext = new DefaultScriptContext();

    /**
     * Holds the text of the current command; written only on the event dispatch thread.
     */
    private final ValueModel currentCommandModel = new ValueHolder();

    /**
     * Null before start and after viewClosed; readers copy it to a local first, since viewClosed
     * may clear it in the meantime.
     */
    private ScriptClientView scriptClientView;

    /**
     * Volatile so that a script running on another thread sees the close in connection().
     */
    private volatile boolean closed;

    public ScriptClientController(final DockingDesktop desktop, final WizardSettingsInterface wizardSettings,
        final ConnectionService connectionService, final NodeService nodeService,
        final SwitchingNodeService switchingNodeService, final NodeSelectionProvider nodeSelectionProvider) {
        // The selection provider is passed as a method reference, so the selected node is looked
        // up on each use rather than fixed here.
        super(connectionService, nodeService, CONNECTION_ID, nodeSelectionProvider::getSelectedNode);
        this.desktop = desktop;
        this.wizardSettings = wizardSettings;
        this.switchingNodeService = switchingNodeService;
    }

    /**
     * Opens the view, or selects it if it is open already.
     */
    public void start() {
        Dockable view = desktop.getContext().getDockableByKey(DockKeys.DOCKKEY_SCRIPT_CLIENT_VIEW.getKey());
        if (view != null) {
            LOGGER.info("Select the existing script client view instead of open a new one.");
            DockUtils.selectWindow(view);
            return;
        }

        LOGGER.info("Create new ScriptClientView.");
        scriptClientView = new ScriptClientView(desktop, wizardSettings, this, new ScriptClientModel(), logModel,
            logModel, scriptContext);
        scriptClientView.initComponents(currentCommandModel);
        scriptClientView.initKeyBindings();

        // as a tab beside the tab panel if there is one, else right of the second dockable or of the desktop
        DockableState[] dockables = desktop.getDockables();
        // With fewer than two dockables there is no second one to split, so the view is added on
        // the right of the desktop.
        if (dockables.length > 1) {
            Dockable dock = dockables[1].getDockable();
            for (DockableState dockable : dockables) {
                if (DockKeys.DOCKKEY_TAB_PANEL.equals(dockable.getDockable().getDockKey())) {
                    TabbedDockableContainer container =
                        DockingUtilities.findTabbedDockableContainer(dockable.getDockable());
                    // The index equals the current tab count, so the view is appended as the last
                    // tab; if no tabbed container is found, it is inserted at index 0.
                    desktop.createTab(dockable.getDockable(), scriptClientView,
                        container != null ? container.getTabCount() : 0, true);
                    // Returning here skips the width setting below, which therefore applies only
                    // to split or added views.
                    return;
                }
            }
            desktop.split(dock, scriptClientView, DockingConstants.SPLIT_RIGHT);
        }
        else {
            desktop.addDockable(scriptClientView, RelativeDockablePosition.RIGHT);
        }
        // Captured in a final local because viewClosed may clear the field before the queued task
        // runs.
        final ScriptClientView openedView = scriptClientView;
        // Sets a width proportion of 0.6, queued on the event dispatch thread after the docking
        // change.
        SwingUtilities.invokeLater(() -> desktop.setDockableWidth(openedView, 0.6));
    }

    @Override
    public void viewClosed() {
        LOGGER.info("View is closed.");
        // a running script fails at its next node access
        closed = true;
        // The field is cleared before the view is closed, so status changes arriving meanwhile are
        // no longer forwarded to it.
        final ScriptClientView view = scriptClientView;
        scriptClientView = null;
        view.close();
        // Unregistering is queued on the event dispatch thread and runs after the close.
        SwingUtilities.invokeLater(() -> desktop.unregisterDockable(view));
    }

    @Override
    public void scriptStatusChanged(ScriptStatus scriptStatus) {
        // ABORTED shows only the last error, or nothing after the text if there is none; for
        // example, errors [a, b] give ">> Script aborted. b".
        List<String> errors = scriptContext.getScriptErrors();
        switch (scriptStatus) {
            case FINISHED:
                logModel.addConsoleLine(ConsoleColor.green, ">> Script finished.");
                break;
            case FINISHED_WITH_ERRORS:
                logModel.addConsoleLine(ConsoleColor.red, ">> Script finished with errors: " + errors.size());
                break;
            case ABORTED:
                logModel.addConsoleLine(ConsoleColor.red,
                    ">> Script aborted. " + (errors.isEmpty() ? "" : errors.get(errors.size() - 1)));
                break;
            case STOPPED:
                logModel.addConsoleLine(ConsoleColor.black, ">> Script stopped.");
                break;
            // Other states only reach the view, without a console line.
            default:
                break;
        }
        // Copied to a local because viewClosed may clear the field at any time; without a view,
        // only the console line is written.
        ScriptClientView view = scriptClientView;
        if (view != null) {
            view.scriptStatusChanged(scriptStatus);
        }
    }

    @Override
    public void currentCommandChanged(ScriptCommand<?> command) {
        // The console line is added right away, while the model update is posted to the event
        // dispatch thread.
        logModel.addConsoleLine(ConsoleColor.black, "> " + command);
        SwingUtilities.invokeLater(() -> currentCommandModel.setValue(command.toString()));
    }

    @Override
    public String activateAspect(long uniqueId, int accessoryNumber, int aspect) {
        NodeInterface node = findNode(uniqueId);
        // An unknown accessory number fails with IllegalArgumentException before anything is sent
        // to the node.
        Accessory accessory = findAccessory(node, accessoryNumber);
        switchingNodeService.setAccessoryAspect(CONNECTION_ID, node.getSwitchingNode(), accessory, aspect);
        return executionState(accessory);
    }

    @Override
    public String getAccessoryState(long uniqueId, int accessoryNumber) {
        NodeInterface node = findNode(uniqueId);
        // Asks the node for all accessory states before the state of the one accessory is read.
        switchingNodeService.queryAllAccessories(CONNECTION_ID, new NodeAddress(node.getAddr(), uniqueId));
        return executionState(findAccessory(node, accessoryNumber));
    }

    @Override
    public FeedbackPortStatus queryFeedbackPortStatus(int portNumber) {
        // Always works on the currently selected node, whose unique id is looked up again through
        // findNode.
        NodeInterface node = findNode(getSelectedNode().getUniqueId());
        Port<?> inputPort = switchingNodeService
            .queryAllPorts(CONNECTION_ID, new NodeAddress(node.getAddr(), node.getUniqueId())).stream()
            .filter(port -> port instanceof InputPort && port.getId() == portNumber).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("The selected node has no feedback port " + portNumber));
        // Any status other than ON, including null, counts as FREE.
        return inputPort.getStatus() == InputPortStatus.ON ? FeedbackPortStatus.OCCUPIED : FeedbackPortStatus.FREE;
    }

    @Override
    public CompletableFuture<Boolean> showActionDialog(String message, int waitSeconds) {
        // Returns at once; the dialog is built and shown later on the event dispatch thread, and
        // the caller gets the answer through the future.
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            // The wait time is put into the shared context before the dialog is built with that
            // context.
            scriptContext.register("ACTION_TIMEOUT", waitSeconds);
            ScriptActionDialog dialog =
                new ScriptActionDialog(desktop, scriptContext, false, message, result::complete, result::complete);
            // the close button and escape dispose the dialog without a callback
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Completing an already completed future has no effect, so a close after a
                    // callback keeps the first answer.
                    result.complete(Boolean.FALSE);
                }
            });
            // Any completion, even from another thread, disposes the dialog on the event dispatch
            // thread; the windowClosed it triggers then changes nothing.
            result.whenComplete((ok, ex) -> SwingUtilities.invokeLater(dialog::dispose));
            dialog.setVisible(true);
        });
        return result;
    }

    @Override
    protected CalnevanConnection connection() {
        if (closed) {
            // Every node operation a script attempts after viewClosed fails here with
            // IllegalStateException.
            throw new IllegalStateException("The script client is closed.");
        }
        return super.connection();
    }

    private static Accessory findAccessory(NodeInterface node, int accessoryNumber) {
        // Matches on the accessory id; the first match wins.
        return node.getAccessories().stream().filter(accessory -> accessory.getId() == accessoryNumber).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("The node has no accessory " + accessoryNumber));
    }

    /**
     * @return the execution state of the accessory: SUCCESSFUL, RUNNING or ERROR (bit 7)
     */
    private static String executionState(Accessory accessory) {
        // Masking with 0xFF reads the value as an unsigned byte, so 0 gives SUCCESSFUL, 0x81 gives
        // ERROR because bit 7 is set, and 0x01 gives RUNNING.
        int execute = accessory.getAccessoryState().getExecute() & 0xFF;
        return execute == 0 ? "SUCCESSFUL" : (execute & 0x80) != 0 ? "ERROR" : "RUNNING";
    }
}
