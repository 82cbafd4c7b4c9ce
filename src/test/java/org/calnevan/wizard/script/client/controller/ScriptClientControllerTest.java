/*
 * Tests the script client in three ways. It runs a parsed command list through ScriptEngine
 * against a simulated connection, with the controller acting as Scripting. It triggers the view's
 * next-step action before any script step exists. It closes the action dialog before its countdown
 * ends. The first test collects engine status changes in a blocking queue, so it can wait for each
 * change with a timeout instead of sleeping.
 */
package org.calnevan.wizard.script.client.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.jgoodies.binding.value.ValueHolder;
import com.vlsolutions.swing.docking.DockingDesktop;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.script.ScriptCommand;
import org.calnevan.wizard.api.script.ScriptEngineListener;
import org.calnevan.wizard.api.script.ScriptStatus;
import org.calnevan.wizard.api.script.Scripting;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.client.common.controller.NodeSelectionProvider;
import org.calnevan.wizard.common.script.DefaultScriptContext;
import org.calnevan.wizard.common.script.engine.ScriptEngine;
import org.calnevan.wizard.common.script.switching.SwitchFunctionsScriptCommandFactory;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.core.service.DefaultConnectionService;
import org.calnevan.wizard.core.service.node.DefaultNodeService;
import org.calnevan.wizard.core.service.node.DefaultSwitchingNodeService;
import org.calnevan.wizard.script.client.model.ScriptClientLogModel;
import org.calnevan.wizard.script.client.model.ScriptClientModel;
import org.calnevan.wizard.script.client.view.ScriptActionDialog;
import org.calnevan.wizard.script.client.view.ScriptClientView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScriptClientControllerTest {

    private final ConnectionService connectionService =
        new DefaultConnectionService(new ConnectionRegistry(), new GlobalSettings(), mock(SettingsService.class));

    @AfterEach
    void disconnect() {
        connectionService.disconnect("main");
    }

    @Test
    void scriptWritesCvAndReportsFailingAssertionAndAccessoryWait() throws InterruptedException {
        connectionService.connect("main");
        // The node at index 1 of the provider's list; its unique id appears in the expected error
        // texts.
        NodeInterface servoNode = connectionService.find("main").getNodeProvider().getNodes().get(1);
        NodeSelectionProvider nodeSelectionProvider = mock(NodeSelectionProvider.class);
        when(nodeSelectionProvider.getSelectedNode()).thenReturn(servoNode);
        ScriptClientController controller =
            new ScriptClientController(null, null, connectionService, new DefaultNodeService(connectionService),
                new DefaultSwitchingNodeService(connectionService), nodeSelectionProvider);

        SwitchFunctionsScriptCommandFactory factory = new SwitchFunctionsScriptCommandFactory(mock(ConsoleService.class));
        // Five commands: a CV write, a check that expects 6 and fails, a check with an option that
        // expects 5, and two accessory waits, of which only the first fails.
        List<ScriptCommand<Scripting>> commands = List.of(factory.parse("cvSet 1=5"),
            factory.parse("cvGetAssertEquals 1=6"), factory.parse("cvGetAssertEquals --V13:P121 1=5"),
            factory.parse("activateAndWaitForAspect 1=3 SUCCESSFUL 300 100"),
            factory.parse("activateAndWaitForAspect 1=1 SUCCESSFUL 300 100"));
        DefaultScriptContext scriptContext = new DefaultScriptContext();
        ScriptEngine<Scripting> engine = new ScriptEngine<>(controller, scriptContext);
        BlockingQueue<ScriptStatus> statuses = new LinkedBlockingQueue<>();
        // The controller is registered as a listener before the queue listener.
        engine.addScriptEngineListener(controller);
        engine.addScriptEngineListener(new ScriptEngineListener() {
            @Override
            public void scriptStatusChanged(ScriptStatus scriptStatus) {
                statuses.add(scriptStatus);
            }

            @Override
            public void currentCommandChanged(ScriptCommand<?> command) {
            }
        });
        engine.setScriptCommands(commands);

        engine.startScript();

        // poll returns null if no status arrives within 10 s, and the comparison then fails. The
        // two polls require RUNNING followed by FINISHED_WITH_ERRORS, with no other status between
        // them.
        assertThat(statuses.poll(10, TimeUnit.SECONDS)).isEqualTo(ScriptStatus.RUNNING);
        assertThat(statuses.poll(10, TimeUnit.SECONDS)).isEqualTo(ScriptStatus.FINISHED_WITH_ERRORS);
        // A failed check does not stop the run: the fourth command still ran after the second
        // failed, and both errors are kept in command order.
        assertThat(scriptContext.getScriptErrors()).containsExactly("Node 05000D00790001: CV 1 is 5, expected 6.",
            "Node 05000D00790001: accessory 1, aspect 3: state ERROR, expected SUCCESSFUL within 300 ms.");
        // CV 1 still reads 5, the value written by the first command, so the failed check did not
        // change it.
        assertThat(controller.getCv(servoNode.getUniqueId(), 1)).isEqualTo(5);
    }

    @Test
    void nextBeforeAnyStepIsIgnored() throws Exception {
        ScriptClientController controller = new ScriptClientController(null, null, connectionService,
            new DefaultNodeService(connectionService), new DefaultSwitchingNodeService(connectionService),
            mock(NodeSelectionProvider.class));
        ScriptClientLogModel logModel = new ScriptClientLogModel();
        ScriptClientView view = new ScriptClientView(new DockingDesktop(), null, controller, new ScriptClientModel(),
            logModel, logModel, new DefaultScriptContext());
        JComponent panel = view.initComponents(new ValueHolder());
        // Key bindings must be set up before the action is looked up. An unknown key gives null
        // from the action map, and the call below would then throw.
        view.initKeyBindings();

        // F3
        SwingUtilities.invokeAndWait(() -> panel.getActionMap().get("nextStep").actionPerformed(null));
    }

    @Test
    void theCloseButtonStopsTheCountdownOfTheActionDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display (xvfb-run)");
        DefaultScriptContext scriptContext = new DefaultScriptContext();
        // Registered in the context the dialog receives; the comment below reads it as a countdown
        // of 1 s.
        scriptContext.register("ACTION_TIMEOUT", 1);
        AtomicBoolean cancelled = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> {
            ScriptActionDialog dialog =
                new ScriptActionDialog(null, scriptContext, false, "Occupy port 1", ok -> cancelled.set(true));
            dialog.setVisible(true);
            // The close arrives as a WINDOW_CLOSING event, as a click on the window's close button
            // would, in the same task as setVisible.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        });

        // the countdown of 1 s would have cancelled by now
        Thread.sleep(1500);
        // After 1.5 s, half a second past the countdown, the callback must still not have run.
        assertThat(cancelled).isFalse();
    }
}
