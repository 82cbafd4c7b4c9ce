/*
 * A Spring component that implements the console service and listens for console message events.
 * Every line is handed to the Swing event thread with invokeLater and appended to one lazily
 * created ConsoleView. The static instance, set by the constructor, lets static callers ask for
 * that view to be docked at the bottom or brought to the front. All calls of getConsoleView run
 * inside invokeLater tasks, so the view is created and touched only on the event thread.
 */
package org.calnevan.wizard.mvc.console.controller;

import javax.swing.SwingUtilities;

import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.RelativeDockablePosition;

import org.calnevan.wizard.api.model.event.ConsoleMessageEvent;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.client.common.view.DockUtils;
import org.calnevan.wizard.mvc.console.view.ConsoleView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * The console service of the program: writes the lines to the console view of the main window, which
 * {@link #ensureConsoleVisible()} docks at the bottom.
 */
@Component
public class ConsoleController implements ConsoleService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleController.class);

    /**
     * The static handle for ensureConsoleVisible; the controller constructed last wins, and the
     * field is null until one has been constructed.
     */
    private static ConsoleController instance;

    private final DockingDesktop desktop;

    private ConsoleView consoleView;

    public ConsoleController(final DockingDesktop desktop) {
        this.desktop = desktop;
        setInstance(this);
    }

    /**
     * Synchronized on the class, the same monitor as ensureConsoleVisible, so the static field is
     * written and read under one lock.
     */
    private static synchronized void setInstance(ConsoleController controller) {
        instance = controller;
    }

    /**
     * Shows the console view of the main window, or selects it if it is shown already.
     */
    public static synchronized void ensureConsoleVisible() {
        if (instance != null) {
            // Deferred to the event thread because showConsole changes the docking desktop; before
            // any controller exists, the call does nothing.
            SwingUtilities.invokeLater(instance::showConsole);
        }
    }

    private ConsoleView getConsoleView() {
        if (consoleView == null) {
            consoleView = new ConsoleView();
        }
        return consoleView;
    }

    private void showConsole() {
        ConsoleView view = getConsoleView();
        DockableState state = desktop.getDockableState(view);
        // A view that was never added has no state and gives null; both that case and a closed
        // view lead to docking it again, otherwise the view is only selected.
        if (state == null || state.isClosed()) {
            LOGGER.info("Open the console view.");
            desktop.addDockable(view, RelativeDockablePosition.BOTTOM);
        }
        else {
            DockUtils.selectWindow(view);
        }
    }

    @Override
    public void addConsoleLine(ConsoleColor consoleColor, String line) {
        // Queues the append instead of writing directly, so any thread may call this, and lines
        // keep their call order on the event queue.
        SwingUtilities.invokeLater(() -> getConsoleView().addConsoleLine(consoleColor, line));
    }

    /**
     * Writes the lines that the services publish as application events.
     */
    @EventListener
    public void onConsoleMessage(ConsoleMessageEvent event) {
        addConsoleLine(event.getConsoleColor(), event.getMessage());
        // The line is queued before the show request, so it is already in the view when the view
        // appears.
        if (event.isShowConsole()) {
            ensureConsoleVisible();
        }
    }
}
