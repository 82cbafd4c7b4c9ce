/*
 * Builds and shows the main window when open() is called, after Spring has constructed it. Each
 * menu action looks up its controller or view in the application context only when clicked, and
 * most of them work on the node selected in nodeListView. Connect and disconnect for the
 * connection "main" run off the event thread. Closing the window and the exit item both end in
 * exit(), which saves the window state and settings before closing the context and the JVM.
 */
package org.calnevan.wizard.core.view;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import com.vlsolutions.swing.docking.DockingDesktop;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.client.common.preferences.view.PreferencesDialog;
import org.calnevan.wizard.client.common.preferences.view.panel.SettingsPanelInterface;
import org.calnevan.wizard.common.model.settings.LocalHostSettingsInterface;
import org.calnevan.wizard.common.model.settings.types.Dimension;
import org.calnevan.wizard.common.model.settings.types.Frame;
import org.calnevan.wizard.common.model.settings.types.Point;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.common.view.statusbar.StatusBar;
import org.calnevan.wizard.core.model.settings.WizardSettings;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.mvc.worklist.controller.WorkListController;
import org.calnevan.wizard.mvc.stepcontrol.controller.ConfigurationWizardController;
import org.calnevan.wizard.firmwarerepo.client.controller.FirmwareRepoController;
import org.calnevan.wizard.nodescript.client.controller.NodeScriptProcessor;
import org.calnevan.wizard.nodescript.client.view.wizard.NodeScriptWizard;
import org.calnevan.wizard.localhost.client.controller.LocalHostClientController;
import org.calnevan.wizard.simulation.client.view.SimulationView;
import org.calnevan.wizard.script.client.controller.ScriptClientController;
import org.calnevan.wizard.nodes.client.controller.NodesClientController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The main window: the docking desktop with the node list and the menu bar. Position and size are kept in the
 * wizard settings.
 */
@Component
public class MainFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(MainFrame.class);

    /**
     * Used for bean lookups in the menu actions and to close the application on exit.
     */
    private final transient ConfigurableApplicationContext context;

    private final DockingDesktop desktop;

    private final transient WizardSettings wizardSettings;

    private final transient SettingsService settingsService;

    private final NodeListView nodeListView;

    private final transient ConnectionService connectionService;

    /**
     * Kept as a field so addConnectionItem can add to it before open() adds the rest. Items appear
     * in the order they are added, with Exit last.
     */
    private final JMenu fileMenu = new JMenu(Resources.getString(MainFrame.class, "menu.file"));

    public MainFrame(ConfigurableApplicationContext context, DockingDesktop desktop, WizardSettings wizardSettings,
        SettingsService settingsService, NodeListView nodeListView, ConnectionService connectionService) {
        super(Resources.getString(MainFrame.class, "title"));
        this.context = context;
        this.desktop = desktop;
        this.wizardSettings = wizardSettings;
        this.settingsService = settingsService;
        this.nodeListView = nodeListView;
        this.connectionService = connectionService;
    }

    public void open() {
        // Closing is left to the window listener, so exit() always saves the settings first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        getContentPane().add(desktop, BorderLayout.CENTER);
        desktop.addDockable(nodeListView);
        getContentPane().add(context.getBean(StatusBar.class), BorderLayout.SOUTH);

        JMenuBar menuBar = new JMenuBar();
        // Both connection items use the fixed id "main", the same connection that NodeListView
        // shows.
        addConnectionItem("menu.connect", () -> connectionService.connect("main"));
        addConnectionItem("menu.disconnect", () -> connectionService.disconnect("main"));
        JMenuItem scriptClientItem = new JMenuItem(Resources.getString(MainFrame.class, "menu.scriptClient"));
        // A new ScriptClientController is created and started on each click.
        scriptClientItem.addActionListener(
            evt -> new ScriptClientController(desktop, wizardSettings, connectionService,
                context.getBean(NodeService.class), context.getBean(SwitchingNodeService.class), nodeListView).start());
        fileMenu.add(scriptClientItem);
        JMenuItem wizardItem = new JMenuItem(Resources.getString(MainFrame.class, "menu.stepControlWizard"));
        // The wizard gets the node selected at click time, which may be null.
        wizardItem.addActionListener(evt -> context.getBean(ConfigurationWizardController.class).openWizard(this,
            nodeListView.getSelectedNode()));
        fileMenu.add(wizardItem);
        // Created here but added last, so Exit ends the menu.
        JMenuItem exitItem = new JMenuItem(Resources.getString(MainFrame.class, "menu.exit"));
        exitItem.addActionListener(evt -> exit());
        fileMenu.add(new JMenuItem(Resources.getString(MainFrame.class, "menu.preferences"))).addActionListener(evt -> new PreferencesDialog(this,
            context.getBeansOfType(SettingsPanelInterface.class).values(), settingsService).setVisible(true));
        fileMenu.add(new JMenuItem(Resources.getString(MainFrame.class, "menu.firmwareRepo")))
            .addActionListener(evt -> context.getBean(FirmwareRepoController.class).start());
        // Puts a UIManager default in place before any node script wizard is built on a click.
        UIManager.put("NodeScriptWizard.defaultGraphic.image.name", "/icons/wizard/nodescript-graphic.png");
        JMenuItem nodeScriptItem = fileMenu.add(new JMenuItem(Resources.getString(MainFrame.class, "menu.nodeScriptWizard")));
        nodeScriptItem.addActionListener(evt -> new NodeScriptWizard(context.getBean(NodeScriptProcessor.class),
            settingsService, context.getBean(SwitchingNodeService.class)).showWizard(desktop, nodeListView.getSelectedNode()));
        // Starts disabled. The selection listener enables it for a node and disables it again when
        // the selection becomes null.
        nodeScriptItem.setEnabled(false);
        nodeListView.addNodeSelectionListener(node -> nodeScriptItem.setEnabled(node != null));
        // The local host client item is added only if the setting is enabled when open() runs; a
        // later change of the setting neither adds nor removes it.
        if (context.getBean(LocalHostSettingsInterface.class).isLocalHostClientEnabled()) {
            fileMenu.add(new JMenuItem(Resources.getString(MainFrame.class, "menu.localHostClient")))
                .addActionListener(evt -> context.getBean(LocalHostClientController.class).start());
        }
        fileMenu.add(new JMenuItem(Resources.getString(MainFrame.class, "menu.simulationPanel")))
            .addActionListener(evt -> context.getBean(SimulationView.class).openPanel(nodeListView.getSelectedNode()));
        fileMenu.add(new JMenuItem(Resources.getString(MainFrame.class, "menu.workList")))
            .addActionListener(evt -> context.getBean(WorkListController.class).start());
        fileMenu.add(new JMenuItem(Resources.getString(MainFrame.class, "menu.nodesClient")))
            .addActionListener(evt -> context.getBean(NodesClientController.class).start());
        fileMenu.add(exitItem);
        menuBar.add(fileMenu);
        setJMenuBar(menuBar);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        // Saved bounds are used only when frame, size and position are all present. Otherwise a
        // 1024 x 768 window is centred on the screen.
        Frame frame = wizardSettings.getFrame();
        if (frame != null && frame.getSize() != null && frame.getPosition() != null) {
            LOGGER.info("Restore the window position: {}", frame);
            setBounds(frame.getPosition().getX(), frame.getPosition().getY(), frame.getSize().getWidth(),
                frame.getSize().getHeight());
            // The bounds are set first, and the saved extended state, such as maximized, is
            // applied on top of them.
            setExtendedState(frame.getExtendedState());
        }
        else {
            setSize(1024, 768);
            setLocationRelativeTo(null);
        }
        // Shown only after the menu, the listeners and the bounds are in place.
        setVisible(true);
    }

    private void addConnectionItem(String key, Runnable action) {
        JMenuItem item = new JMenuItem(Resources.getString(MainFrame.class, key));
        // The action runs on the common ForkJoin pool so a slow connect does not block the event
        // thread. A failure is only logged, with no dialog.
        item.addActionListener(evt -> CompletableFuture.runAsync(action).exceptionally(ex -> {
            LOGGER.warn("The connection action failed.", ex);
            return null;
        }));
        fileMenu.add(item);
    }

    private void exit() {
        LOGGER.info("Exit the program.");
        // The current bounds and extended state go into the wizard settings before storeSettings
        // writes them.
        wizardSettings.saveWindowPosition(new Point(getX(), getY()), new Dimension(getWidth(), getHeight()),
            getExtendedState());
        settingsService.storeSettings();
        dispose();
        // SpringApplication.exit closes the context and returns the exit code that System.exit
        // then uses.
        System.exit(SpringApplication.exit(context));
    }
}
