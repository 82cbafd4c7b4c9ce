/*
 * Collects the DockKey constants of the main window's dockable views in one place, so the code
 * that adds a view and the code that finds it use the same key.
 */
package org.calnevan.wizard.client.common.view;

import com.vlsolutions.swing.docking.DockKey;

/**
 * The keys of the dockables of the main window.
 */
public final class DockKeys {

    public static final DockKey DOCKKEY_NODE_LIST = new DockKey("NodeListView");

    public static final DockKey DOCKKEY_TAB_PANEL = new DockKey("TabPanel");

    public static final DockKey DOCKKEY_WORK_LIST_VIEW = new DockKey("WorkListView");

    public static final DockKey DOCKKEY_CONSOLE_VIEW = new DockKey("ConsoleView");

    public static final DockKey DOCKKEY_SCRIPT_CLIENT_VIEW = new DockKey("ScriptClientView");

    public static final DockKey DOCKKEY_FIRMWARE_REPO_VIEW = new DockKey("FirmwareRepoView");

    public static final DockKey DOCKKEY_LOCALHOST_CLIENT_VIEW = new DockKey("LocalHostClientView");

    public static final DockKey DOCKKEY_NODES_CLIENT_VIEW = new DockKey("NodesClientView");

    /**
     * Private, because the class only holds constants.
     */
    private DockKeys() {
    }
}
