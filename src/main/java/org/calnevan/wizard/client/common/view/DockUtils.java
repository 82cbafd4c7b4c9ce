package org.calnevan.wizard.client.common.view;

import java.awt.Component;

import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.TabbedDockableContainer;

/**
 * Helpers for the dockables of the main window.
 */
public final class DockUtils {

    private DockUtils() {
    }

    /**
     * Brings the dockable to front: selects its tab if it is in a tabbed container.
     */
    public static void selectWindow(Dockable dockable) {
        TabbedDockableContainer container = DockingUtilities.findTabbedDockableContainer(dockable);
        if (container != null) {
            container.setSelectedDockable(dockable);
        }
        Component component = dockable.getComponent();
        component.requestFocusInWindow();
    }
}
