/*
 * Tests the simulated ReadyServo8 panel against a simulated connection. The panel is built on the
 * event dispatch thread from the simulator of the node at address 1, and its input buttons are
 * found by their tooltips. One test checks that clicking an input reaches the connection's message
 * stream as an LcStatMessageEvent. The other changes a port's configuration through the switching
 * node service and checks the buttons' enabled state. Each test stops the panel at its end.
 */
package org.calnevan.wizard.simulation.client.view.panel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import io.reactivex.rxjava3.observers.TestObserver;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.port.PortConfigValue;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.connection.SimulationCalnevanConnection;
import org.calnevan.wizard.api.model.connection.event.LcStatMessageEvent;
import org.calnevan.wizard.api.utils.JsonNodeUtils;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.core.service.DefaultConnectionService;
import org.calnevan.wizard.core.service.node.DefaultSwitchingNodeService;
import org.calnevan.wizard.model.ports.GenericPort;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReadyServo8PanelTest {

    private final ConnectionService connectionService =
        new DefaultConnectionService(new ConnectionRegistry(), new GlobalSettings(), mock(SettingsService.class));

    @AfterEach
    void disconnect() {
        connectionService.disconnect("main");
    }

    @Test
    void aToggledInputReachesTheConnectionAsPortStatusOfTheNode() throws Exception {
        connectionService.connect("main");
        // The cast gives access to getSimulator and to the message subject used below.
        SimulationCalnevanConnection connection = (SimulationCalnevanConnection) connectionService.find("main");
        NodeInterface servo = connection.getNodeProvider().findNodeByAddress(new byte[] { 1 });
        // The observer subscribes before the click, so it records the event the click produces.
        TestObserver<LcStatMessageEvent> events =
            connection.getSubjectMessages().ofType(LcStatMessageEvent.class).test();
        ReadyServo8Panel panel = new ReadyServo8Panel(nodePanel -> {
        }, servo);

        SwingUtilities.invokeAndWait(() -> {
            // The simulator is looked up by the node's address in its formatted form.
            panel.createComponents(connection.getSimulator(NodeUtils.formatAddress(servo.getAddr())));
            buttons(panel.getComponent()).filter(button -> "Input 1".equals(button.getToolTipText())).findFirst()
                .orElseThrow().doClick();
        });

        // awaitCount waits a bounded time for one event, then assertValue requires exactly one
        // value: this node, input port 1, status 1. The button with tooltip "Input 1" therefore
        // stands for port number 1.
        events.awaitCount(1).assertValue(event -> event.isMatchingNode(servo)
            && event.getCalnevanPort().getPortType() == LcOutputType.INPUTPORT
            && event.getCalnevanPort().getPortNumber() == 1 && event.getPortStatus() == 1);
        panel.stop();
    }

    @Test
    void anInputConfiguredAsLightPortDisablesItsLed() throws Exception {
        connectionService.connect("main");
        SimulationCalnevanConnection connection = (SimulationCalnevanConnection) connectionService.find("main");
        NodeInterface servo = connection.getNodeProvider().findNodeByAddress(new byte[] { 1 });
        ReadyServo8Panel panel = new ReadyServo8Panel(nodePanel -> {
        }, servo);
        SwingUtilities.invokeAndWait(
            () -> panel.createComponents(connection.getSimulator(NodeUtils.formatAddress(servo.getAddr()))));

        // Gives input port 2 the port type LIGHTPORT through the service, not through the panel.
        new DefaultSwitchingNodeService(connectionService).setPortConfig("main", JsonNodeUtils.prepareNodeAddress(servo),
            LcOutputType.INPUTPORT, 2, null,
            Map.of(GenericPort.PCFG_PORT_TYPE, new PortConfigValue<>(LcOutputType.LIGHTPORT.getType())));

        // Checked on the event dispatch thread after setPortConfig has returned: only Input 2 is
        // disabled, and Input 1 stays enabled.
        SwingUtilities.invokeAndWait(() -> {
            assertFalse(input(panel, "Input 2").isEnabled());
            assertTrue(input(panel, "Input 1").isEnabled());
        });
        panel.stop();
    }

    private static AbstractButton input(ReadyServo8Panel panel, String toolTip) {
        // Throws NoSuchElementException when no button has the tooltip.
        return buttons(panel.getComponent()).filter(button -> toolTip.equals(button.getToolTipText())).findFirst()
            .orElseThrow();
    }

    private static Stream<AbstractButton> buttons(Component component) {
        // Pre-order walk of the component tree that yields every AbstractButton in child order.
        Stream<AbstractButton> self =
            component instanceof AbstractButton ? Stream.of((AbstractButton) component) : Stream.empty();
        return component instanceof Container
            ? Stream.concat(self, Stream.of(((Container) component).getComponents()).flatMap(c -> buttons(c)))
            : self;
    }
}
