/*
 * Drives the node script wizard pages against a simulated connection named "main", picking nodes
 * by their product id. The first two tests build a NodeScriptProcessor and let it prepare an
 * ApplicationContext. They register the processor, the node and the script resource in that
 * context, then initialize and set up the page without any dialog. Next is simulated by firing
 * PAGE_CLOSING from a button named NEXT, and the script then runs asynchronously, so the tests
 * wait on the AtomicBoolean registered under scriptExecutionStatusLock. The third test opens the
 * whole wizard and clicks through it. find collects components by type and is also used by
 * SelectApplicationPageTest.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.wizard.WizardDialog;
import com.jidesoft.wizard.WizardDialogPane;

import org.apache.velocity.VelocityContext;
import org.calnevan.jbidibc.core.node.ConfigurationVariable;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.client.common.table.AbstractEmptyTable;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.core.service.DefaultConnectionService;
import org.calnevan.wizard.core.service.node.DefaultNodeService;
import org.calnevan.wizard.nodescript.client.controller.NodeScriptProcessor;
import org.calnevan.wizard.nodescript.script.node.NodeScriptCommandList.ExecutionStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScriptInputParametersPageTest {

    private final ConnectionService connectionService =
        new DefaultConnectionService(new ConnectionRegistry(), new GlobalSettings(), mock(SettingsService.class));

    @AfterEach
    void disconnect() {
        connectionService.disconnect("main");
    }

    @Test
    void nextWritesTheCvsTheScriptComputesFromTheInputs() throws Exception {
        connectionService.connect("main");
        // Takes the first node whose product id is 121. get throws if the simulation holds no such
        // node.
        NodeInterface servo = connectionService.find("main").getNodeProvider().getNodes().stream()
            .filter(node -> ProductUtils.getPid(node.getUniqueId()) == 121).findFirst().get();
        DefaultNodeService nodeService = new DefaultNodeService(connectionService);
        NodeScriptProcessor processor = new NodeScriptProcessor(mock(SettingsService.class, RETURNS_DEEP_STUBS),
            connectionService, nodeService, (color, line) -> {
            });
        ApplicationContext context = processor.prepareScriptContext();
        context.register("nodeScriptProcessor", processor);
        context.register("selectedWizardNode", servo);
        context.register("selectedNodescriptPath",
            getClass().getResource("/data/nodescript/servo/servo-end-positions.nodescript").toURI());

        ScriptInputParametersPage page = new ScriptInputParametersPage(null, context);
        page.initialize();
        // setupWizardButtons builds the input fields for the registered script. The test fills the
        // first three spinners and the first combo box, in the order the comment below names them.
        page.setupWizardButtons();
        // servo output, left and right end position, speed
        List<JSpinner> spinners = find(page, JSpinner.class);
        spinners.get(0).setValue(3);
        spinners.get(1).setValue(42);
        spinners.get(2).setValue(211);
        find(page, JComboBox.class).get(0).setSelectedItem("fast");
        JButton next = new JButton();
        next.setName("NEXT");
        // A button named NEXT is enough for the page to treat the closing as a step forward, and
        // this starts the script.
        page.firePageEvent(next, PageEvent.PAGE_CLOSING);

        AtomicBoolean finished = context.get("scriptExecutionStatusLock", AtomicBoolean.class);
        // The flag is read under the lock before waiting, so a run that has already finished does
        // not leave the test waiting. A wait that times out after 20 s returns without an
        // exception, so the status assertion below is what fails in that case.
        synchronized (finished) {
            if (!finished.get()) {
                finished.wait(20000);
            }
        }
        assertThat(context.get("scriptExecutionStatus", ExecutionStatus.class)).isEqualTo(ExecutionStatus.finished);
        // servo 3 has the CVs 112 to 114
        List<ConfigurationVariable> cvs = nodeService.queryConfigVariables("main", servo, List.of(
            new ConfigurationVariable("112", null), new ConfigurationVariable("113", null),
            new ConfigurationVariable("114", null)), null);
        assertThat(cvs.stream().map(ConfigurationVariable::getValue).collect(Collectors.toList()))
            .containsExactly("42", "211", "4");
    }

    @Test
    void aSecondScriptWithoutInputsGetsNoInputsOfTheFirst() throws Exception {
        connectionService.connect("main");
        NodeInterface servo = connectionService.find("main").getNodeProvider().getNodes().stream()
            .filter(node -> ProductUtils.getPid(node.getUniqueId()) == 121).findFirst().get();
        NodeScriptProcessor processor = new NodeScriptProcessor(mock(SettingsService.class, RETURNS_DEEP_STUBS),
            connectionService, new DefaultNodeService(connectionService), (color, line) -> {
            });
        ApplicationContext context = processor.prepareScriptContext();
        context.register("nodeScriptProcessor", processor);
        context.register("selectedWizardNode", servo);
        context.register("selectedNodescriptPath",
            getClass().getResource("/data/nodescript/servo/servo-end-positions.nodescript").toURI());
        ScriptInputParametersPage page = new ScriptInputParametersPage(null, context);
        page.initialize();
        page.setupWizardButtons();

        // Back to the scripts, and the reset of all servos, which has no inputs
        context.register("selectedNodescriptPath",
            getClass().getResource("/data/nodescript/servo/servo-reset.nodescript").toURI());
        // Setting up again for the reset script must rebuild the inputs, so none of the first
        // script's spinners may remain.
        page.setupWizardButtons();
        assertThat(find(page, JSpinner.class)).isEmpty();
        JButton next = new JButton();
        next.setName("NEXT");
        page.firePageEvent(next, PageEvent.PAGE_CLOSING);

        // The run's velocity context must not carry left, an input of the first script, because
        // that script's page was never closed with Next.
        assertThat(context.get("velocityContext", VelocityContext.class).containsKey("left")).isFalse();
        // Waits as the first test does, so that the reset run ends before disconnect closes the
        // connection.
        AtomicBoolean finished = context.get("scriptExecutionStatusLock", AtomicBoolean.class);
        synchronized (finished) {
            if (!finished.get()) {
                finished.wait(20000);
            }
        }
    }

    @Test
    void backLeavesTheCompletionPageOfAFinishedScript() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the wizard needs a display (xvfb-run)");
        connectionService.connect("main");
        NodeInterface readyXp = connectionService.find("main").getNodeProvider().getNodes().stream()
            .filter(node -> ProductUtils.getPid(node.getUniqueId()) == 128).findFirst().get();
        SettingsService settingsService = mock(SettingsService.class, RETURNS_DEEP_STUBS);
        NodeScriptProcessor processor = new NodeScriptProcessor(settingsService, connectionService,
            new DefaultNodeService(connectionService), (color, line) -> {
            });
        // Puts an image resource under a UIManager key before the wizard is built.
        UIManager.put("NodeScriptWizard.defaultGraphic.image.name", "/icons/wizard/nodescript-graphic.png");
        // invokeLater leaves this thread free to poll for the dialog, up to 100 rounds of 100 ms.
        SwingUtilities.invokeLater(
            () -> new NodeScriptWizard(processor, settingsService, null).showWizard(null, readyXp));
        WizardDialog shown = null;
        for (int wait = 0; shown == null && wait < 100; wait++) {
            Thread.sleep(100);
            shown = Stream.of(Window.getWindows()).filter(window -> window instanceof WizardDialog && window.isShowing())
                .map(WizardDialog.class::cast).findFirst().orElse(null);
        }
        WizardDialog wizard = shown;
        WizardDialogPane pane = (WizardDialogPane) wizard.getStandardDialogPane();
        JButton next = (JButton) wizard.getButtonPanel().getButtonByName(ButtonNames.NEXT);
        JButton finish = (JButton) wizard.getButtonPanel().getButtonByName(ButtonNames.FINISH);
        // All clicks run in one event dispatch task, so each page change is complete before the
        // current page is looked up again.
        SwingUtilities.invokeAndWait(() -> {
            // welcome, category, the script of the installation, its parameters: Next runs it
            next.doClick();
            find(pane.getCurrentPage(), JRadioButton.class).get(0).doClick();
            next.doClick();
            // The second table holds the installed scripts, and its first row is chosen.
            find(pane.getCurrentPage(), AbstractEmptyTable.class).get(1).setRowSelectionInterval(0, 0);
            next.doClick();
            next.doClick();
        });
        // Finish becomes enabled once the run is over. The loop waits up to 10 s but does not fail
        // by itself if the button stays disabled.
        for (int wait = 0; !finish.isEnabled() && wait < 100; wait++) {
            Thread.sleep(100);
        }

        SwingUtilities.invokeAndWait(() -> {
            ((JButton) wizard.getButtonPanel().getButtonByName(ButtonNames.BACK)).doClick();
            assertThat(pane.getCurrentPage()).isInstanceOf(ScriptInputParametersPage.class);
            wizard.dispose();
        });
    }

    /**
     * Depth-first, in child order. A matching component is added but not searched further, and the
     * container passed in is never a result itself.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            else if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }
}
