/*
 * Opens a docked panel for a simulated node of the "main" connection and tracks how it closes.
 * openPanel finds the node's simulator through its text address and maps the simulator's class to
 * a panel constructor. If a dockable under that panel's key is already open, it selects that one.
 * Otherwise it builds the panel, registers a close listener and docks the panel. The close
 * listener for each panel is kept in closeListeners until close removes it, so the listener and
 * close react to each other in a fixed order.
 */
package org.calnevan.wizard.simulation.client.view;

import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.RelativeDockablePosition;
import com.vlsolutions.swing.docking.event.DockableStateChangeListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.simulation.SimulatorNode;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.model.connection.SimulationCalnevanConnection;
import org.calnevan.wizard.client.common.view.DockUtils;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.simulation.ReadyServo8Simulator;
import org.calnevan.wizard.simulation.ReadyXPSimulator;
import org.calnevan.wizard.simulation.client.view.panel.ReadyServo8Panel;
import org.calnevan.wizard.simulation.client.view.panel.ReadyXPPanel;
import org.calnevan.wizard.simulation.client.view.panel.SimulationViewContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Opens the panel of a simulated node of the connection "main": the panel of the node's simulator class, docked in
 * the main window below the others. Closing the dockable stops the panel.
 */
@Component
public class SimulationView implements SimulationViewContainer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimulationView.class);

    /**
     * The panel of each simulator class.
     */
    private static final Map<Class<? extends SimulatorNode>, BiFunction<SimulationViewContainer, NodeInterface, SimulationNodePanel>> PANELS =
        Map.of(ReadyXPSimulator.class, ReadyXPPanel::new, ReadyServo8Simulator.class, ReadyServo8Panel::new);

    /**
     * The desktop of the main window: it finds dockables by key, reports their states and sends
     * state changes to listeners.
     */
    private final DockingDesktop desktop;

    private final ConnectionService connectionService;

    /**
     * Holds one listener per docked panel; openPanel puts the entry and close takes it out, so a
     * closed panel leaves no listener behind on the desktop.
     */
    private final Map<SimulationNodePanel, DockableStateChangeListener> closeListeners = new HashMap<>();

    public SimulationView(DockingDesktop desktop, ConnectionService connectionService) {
        this.desktop = desktop;
        this.connectionService = connectionService;
    }

    /**
     * Opens the panel of the node, or selects it if it is open. Call on the Swing thread.
     */
    public void openPanel(NodeInterface node) {
        // When "main" is not connected, connection is null, so both later lookups give null and
        // the method logs and returns.
        CalnevanConnection connection = connectionService.isConnected("main") ? connectionService.find("main") : null;
        // Only a SimulationCalnevanConnection has simulators, and they are looked up by the
        // address in the text form of NodeUtils.formatAddress; a null node gives no simulator.
        SimulatorNode simulator = node != null && connection instanceof SimulationCalnevanConnection
            ? ((SimulationCalnevanConnection) connection).getSimulator(NodeUtils.formatAddress(node.getAddr())) : null;
        // Map.get uses the exact runtime class, so a subclass of a listed simulator gets no panel.
        BiFunction<SimulationViewContainer, NodeInterface, SimulationNodePanel> panelFactory =
            simulator != null ? PANELS.get(simulator.getClass()) : null;
        // A null node, no connection, no simulator and an unlisted simulator class all end here
        // without changing the desktop.
        if (panelFactory == null) {
            LOGGER.info("No simulation panel for the node: {}, simulator: {}", node, simulator);
            return;
        }
        // A new panel is made even when one is open, because its dock key is needed for the
        // lookup; if an open one is found, this new panel is dropped before createComponents runs.
        SimulationNodePanel panel = panelFactory.apply(this, node);
        Dockable open = desktop.getContext().getDockableByKey(panel.getDockKey().getKey());
        // A dockable still registered under the key but in the closed state counts as absent, so a
        // fresh panel is docked.
        if (open != null && !desktop.getDockableState(open).isClosed()) {
            DockUtils.selectWindow(open);
            return;
        }
        LOGGER.info("Open the simulation panel of the node: {}", node);
        // The components are built before addDockable, so getComponent has content when the
        // desktop shows the panel.
        panel.createComponents(simulator);
        // The desktop sends every dockable's state changes to this listener, so it acts only when
        // this panel becomes closed.
        DockableStateChangeListener closeListener = event -> {
            DockableState state = event.getNewState();
            if (state.getDockable() == panel && state.isClosed()) {
                // stop comes before unregisterDockable, so the panel drops its subscriptions while
                // it is still registered.
                panel.stop();
                desktop.unregisterDockable(panel);
            }
        };
        // The listener is remembered so that close can remove it; without the entry it would stay
        // on the desktop.
        closeListeners.put(panel, closeListener);
        desktop.addDockableStateChangeListener(closeListener);
        desktop.addDockable(panel, RelativeDockablePosition.BOTTOM);
    }

    /**
     * The listener is removed first, so the desktop.close below does not run the listener and call
     * stop again. When a panel is closed from the desktop, the listener has already run stop and
     * the state is already closed, so only the listener is removed. A null state is skipped.
     */
    @Override
    public void close(SimulationNodePanel nodePanel) {
        DockableStateChangeListener closeListener = closeListeners.remove(nodePanel);
        if (closeListener != null) {
            desktop.removeDockableStateChangeListener(closeListener);
        }
        DockableState state = desktop.getDockableState(nodePanel);
        if (state != null && !state.isClosed()) {
            desktop.close(nodePanel);
        }
    }
}
