/*
 * Lets the user pick a script file, parse it line by line into script commands, and run them
 * through a script engine, either in one go or one command at a time. The constructor registers a
 * dock listener that tells the controller when the view closes. initComponents builds the form and
 * creates the engine, so it must run before initKeyBindings and before any start, step or stop.
 * Each start resets the shared script context and reads the file again. In step mode the engine's
 * callback blocks on a latch that the next-step button releases. Status changes from the engine
 * are applied to the buttons and icon on the Swing event thread.
 */
package org.calnevan.wizard.script.client.view;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.Paddings;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.event.DockableSelectionListener;
import com.vlsolutions.swing.docking.event.DockableStateChangeEvent;
import com.vlsolutions.swing.docking.event.DockableStateChangeListener;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.script.ScriptCommand;
import org.calnevan.wizard.api.script.ScriptEngineListener;
import org.calnevan.wizard.api.script.ScriptStatus;
import org.calnevan.wizard.api.script.Scripting;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.client.common.component.ColorPane;
import org.calnevan.wizard.client.common.text.WizardComponentFactory;
import org.calnevan.wizard.client.common.view.BasicPopupMenu;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.common.model.settings.WizardSettingsInterface;
import org.calnevan.wizard.common.script.DefaultScriptContext;
import org.calnevan.wizard.common.script.engine.ScriptEngine;
import org.calnevan.wizard.common.script.switching.SwitchFunctionsScriptCommandFactory;
import org.calnevan.wizard.common.utils.ImageUtils;
import org.calnevan.wizard.core.dialog.FileDialog;
import org.calnevan.wizard.script.client.controller.listener.ScriptClientControllerListener;
import org.calnevan.wizard.script.client.model.ScriptClientLogModel;
import org.calnevan.wizard.script.client.model.ScriptClientLogModel.ConsoleLine;
import org.calnevan.wizard.script.client.model.ScriptClientModel;
import org.oxbow.swingbits.dialog.task.TaskDialogs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also the Dockable placed on the docking desktop: getDockKey and getComponent tell the desktop
 * what to show.
 */
public class ScriptClientView implements Dockable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptClientView.class);

    /**
     * Eleven columns: components sit in the pref columns 1, 3, 5, 7 and 9, with 3dlu gaps between
     * them, and column 11 takes the spare width. For example, xyw(5, 1, 7) spans columns 5 to 11.
     */
    private static final String ENCODED_DIALOG_COLUMN_SPECS = "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, fill:pref:grow";
    /**
     * Rows 1, 3, 5 and 7 hold the controls, and row 9 holds the console, which is at least 50dlu
     * high and takes the spare height.
     */
    private static final String ENCODED_DIALOG_ROW_SPECS =
        "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, fill:50dlu:grow";

    /**
     * Settings key for the last script directory, read when the file dialog opens and written
     * after each selection.
     */
    private static final String WORKING_DIR_SCRIPT_CLIENT_VIEW_KEY = "scriptClientView";

    /**
     * Given without a dot; it feeds both the extension filter and the "*.bidibt" pattern passed to
     * the file dialog.
     */
    private static final String SCRIPT_EXTENSION = "bidibt";
    private final FileFilter scriptFilter;

    /**
     * Stays null until initComponents runs; getComponent and initKeyBindings both rely on it being
     * set.
     */
    private JComponent contentPanel;

    private final DockingDesktop desktop;

    private final WizardSettingsInterface wizardSettings;

    /**
     * Kept in a field so the listener can unregister itself once the view is closed.
     */
    private final DockableStateChangeListener dockableStateChangeListener;

    private DockableSelectionListener dockableSelectionListener;

    private final ScriptClientControllerListener controllerListener;

    private ImageIcon executionPendingIcon;

    private ImageIcon executionRunningIcon;

    private ImageIcon executionFinishedIcon;

    private ImageIcon executionErrorIcon;

    /**
     * Text shown in the script label: the selected file's name, or a notice that no script is
     * selected.
     */
    private final ValueModel selectedScriptModel = new ValueHolder();

    /**
     * Bound to the repeating checkbox; its listener expects a Boolean value.
     */
    private final ValueModel checkRepeatingModel = new ValueHolder();

    /**
     * Mirrors the checkbox and is written by the checkbox's change listener.
     */
    private final AtomicBoolean scriptRepeating = new AtomicBoolean(false);

    private JLabel executionStateIconLabel;

    private JButton startScript;

    private JButton stopScript;

    private JButton startStepScript;

    private JButton nextStepScript;

    private final DefaultScriptContext scriptContext;

    /**
     * Created at the end of initComponents; every start, step and stop path dereferences it.
     */
    private ScriptEngine<Scripting> scriptEngine;

    private final ColorPane coloredTextPane;

    private final ScriptClientModel scriptClientModel;

    private final ScriptClientLogModel logModel;

    /**
     * Each console line gets the time it is shown as a prefix, for example "14:03:07.125 -
     * message".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Kept, along with the size listener below, so close can unregister both from the log model.
     */
    private PropertyChangeListener pcsContent;

    private PropertyChangeListener pcsContentSize;

    private AbstractAction startScriptAction;

    private AbstractAction stepScriptAction;

    private AbstractAction nextStepScriptAction;

    private final ConsoleService consoleService;

    /**
     * A new latch with count 1 is made for every stepped command. The engine's callback awaits it
     * and nextStepScript counts it down. It is null until the first step runs.
     */
    private CountDownLatch nextStepLatch;

    public ScriptClientView(final DockingDesktop desktop, final WizardSettingsInterface wizardSettings,
        final ScriptClientControllerListener controllerListener, final ScriptClientModel scriptClientModel,
        final ScriptClientLogModel logModel, final ConsoleService consoleService,
        final DefaultScriptContext scriptContext) {
        this.desktop = desktop;
        this.wizardSettings = wizardSettings;
        this.controllerListener = controllerListener;
        this.scriptClientModel = scriptClientModel;
        this.logModel = logModel;
        this.consoleService = consoleService;
        this.coloredTextPane = new ColorPane();
        this.scriptContext = scriptContext;

        // DOCKKEY_SCRIPT_CLIENT_VIEW is a shared constant, so this name and these flags apply
        // everywhere that key is used.
        DockKeys.DOCKKEY_SCRIPT_CLIENT_VIEW.setName(Resources.getString(ScriptClientView.class, "title"));
        DockKeys.DOCKKEY_SCRIPT_CLIENT_VIEW.setFloatEnabled(true);
        DockKeys.DOCKKEY_SCRIPT_CLIENT_VIEW.setAutoHideEnabled(false);

        this.dockableStateChangeListener = new DockableStateChangeListener() {

            @Override
            public void dockableStateChanged(DockableStateChangeEvent event) {
                LOGGER.info("The state has changed, newState: {}, prevState: {}", event.getNewState(),
                    event.getPreviousState());
                DockableState newState = event.getNewState();
                // The desktop reports changes of every dockable, so only this view's own state is
                // handled.
                if (newState.getDockable().equals(ScriptClientView.this)) {
                    // is the dockable closed?
                    if (newState.isClosed()) {
                        LOGGER.info("The ScriptClientView is closed.");
                        // The listener removes itself before the controller is notified, so a
                        // closed view gets no further events.
                        desktop.removeDockableStateChangeListener(ScriptClientView.this.dockableStateChangeListener);
                        if (ScriptClientView.this.dockableSelectionListener != null) {
                            desktop.removeDockableSelectionListener(dockableSelectionListener);
                            ScriptClientView.this.dockableSelectionListener = null;
                        }
                        if (controllerListener != null) {
                            LOGGER.info("Close the view.");
                            controllerListener.viewClosed();
                        }
                    }
                }
            }
        };
        this.desktop.addDockableStateChangeListener(dockableStateChangeListener);

        // Create the generally used filter for script files
        String scriptDescription = Resources.getString(ScriptClientView.class, "scriptDescription");
        // Accepts files ending in the script extension, whatever their case.
        scriptFilter = new FileNameExtensionFilter(scriptDescription, SCRIPT_EXTENSION);
    }

    /**
     * Builds the form and the script engine and returns the panel. currentCommandModel supplies
     * the text of the current-step label.
     */
    public JComponent initComponents(final ValueModel currentCommandModel) {

        // load the pending icon
        executionPendingIcon = ImageUtils.createImageIcon(ScriptClientView.class, "/icons/accessory-wait.png");

        // Running uses the same image as pending, so the icon changes only when the script ends.
        executionRunningIcon = ImageUtils.createImageIcon(ScriptClientView.class, "/icons/accessory-wait.png");

        executionFinishedIcon = ImageUtils.createImageIcon(ScriptClientView.class, "/icons/accessory-successful.png");

        executionErrorIcon = ImageUtils.createImageIcon(ScriptClientView.class, "/icons/accessory-error.png");

        // When true, a FormDebugPanel is used instead, which paints the layout grid.
        boolean debugDialog = false;

        JPanel dialogPanel = debugDialog ? new FormDebugPanel() : new JPanel();

        // here we initialize the columns and rows for the form layout
        FormBuilder formBuilder =
            FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(ENCODED_DIALOG_ROW_SPECS).panel(dialogPanel);

        // add some padding around the dialog panel
        formBuilder.border(Paddings.DIALOG);

        JButton btnHelpScript = new JButton(Resources.getString(ScriptClientView.class, "helpScript"));
        btnHelpScript.addActionListener(evt -> prepareHelp());
        formBuilder.add(btnHelpScript).xy(1, 1);

        JButton btnSelectScript = new JButton(Resources.getString(ScriptClientView.class, "selectScript"));
        btnSelectScript.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // The dialog opens in the directory used for the previous selection.
                String storedWorkingDirectory = wizardSettings.getWorkingDirectory(WORKING_DIR_SCRIPT_CLIENT_VIEW_KEY);

                // Open the script dialog with filter
                FileDialog dialog = new FileDialog(contentPanel, FileDialog.OPEN, storedWorkingDirectory, "*." + SCRIPT_EXTENSION, //
                    new FileFilter[] { scriptFilter }) {

                    @Override
                    public void approve(final String fileName) {

                        LOGGER.info("Load script: {}", fileName);

                        try {
                            File file = new File(fileName);
                            if (file.exists()) {
                                LOGGER.info("The script file exists: {}", file);
                                selectedScriptModel.setValue(file.getName());
                                // Parsing happens at selection time, so syntax errors are reported
                                // at once. Because it runs before setScriptFilePath, a file that
                                // fails to parse does not replace the stored path.
                                prepareScript(fileName);
                                scriptClientModel.setScriptFilePath(fileName);

                                startScript.setEnabled(true);
                                startStepScript.setEnabled(true);
                            }
                            else {
                                // For a missing file the buttons are disabled, but the stored path
                                // is left as it was.
                                selectedScriptModel.setValue("no script selected");
                                startScript.setEnabled(false);
                                startStepScript.setEnabled(false);
                            }

                            // The parent directory is saved even when the file does not exist.
                            String workingDir = Paths.get(fileName).getParent().toString();
                            LOGGER.info("Save current workingDir: {}", workingDir);
                            wizardSettings.setWorkingDirectory(WORKING_DIR_SCRIPT_CLIENT_VIEW_KEY, workingDir);
                        }
                        catch (IllegalArgumentException | IOException ex) {
                            LOGGER.info("Load and process script file failed.", ex);

                            startScript.setEnabled(false);
                            startStepScript.setEnabled(false);

                            // The exception message fills the placeholder in the instruction text.
                            TaskDialogs
                                .build(JOptionPane.getFrameForComponent(desktop), Resources.getString(ScriptClientView.class,
                                    "load-script-failed.instruction", new Object[] { ex.getMessage() }),
                                    Resources.getString(ScriptClientView.class, "load-script-failed.text"))
                                .error();
                        }
                    }
                };
                dialog.showDialog();
            }
        });
        formBuilder.add(btnSelectScript).xy(3, 1);

        JLabel scriptLabel = WizardComponentFactory.createLabel(selectedScriptModel);
        // The label spans from column 5 to the growing last column.
        formBuilder.add(scriptLabel).xyw(5, 1, 7);

        JCheckBox repeatingCheck =
            WizardComponentFactory.createCheckBox(checkRepeatingModel, Resources.getString(ScriptClientView.class, "repeating"));
        formBuilder.add(repeatingCheck).xyw(1, 3, 3);

        // The actions are kept in fields so initKeyBindings can bind F5, F2 and F3 to the same
        // objects the buttons use.
        startScriptAction = new AbstractAction(Resources.getString(ScriptClientView.class, "startScript")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                LOGGER.info("Start script performed.");

                startScript();
            }
        };
        startScript = new JButton(startScriptAction);
        // Stays disabled until a script has been loaded without errors.
        startScript.setEnabled(false);
        startScript.setToolTipText(Resources.getString(ScriptClientView.class, "startScript.tooltip"));
        formBuilder.add(startScript).xy(1, 5);

        stepScriptAction = new AbstractAction(Resources.getString(ScriptClientView.class, "startStepScript")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                LOGGER.info("Start step script performed.");

                startStepScript();
            }
        };
        startStepScript = new JButton(stepScriptAction);
        startStepScript.setEnabled(false);
        startStepScript.setToolTipText(Resources.getString(ScriptClientView.class, "startStepScript.tooltip"));
        formBuilder.add(startStepScript).xy(3, 5);

        nextStepScriptAction = new AbstractAction(Resources.getString(ScriptClientView.class, "nextStepScript")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                LOGGER.info("Next step script performed.");

                nextStepScript();
            }
        };
        nextStepScript = new JButton(nextStepScriptAction);
        // Enabled only while a stepped command is waiting on the latch.
        nextStepScript.setEnabled(false);
        nextStepScript.setToolTipText(Resources.getString(ScriptClientView.class, "nextStepScript.tooltip"));
        formBuilder.add(nextStepScript).xy(5, 5);

        stopScript = new JButton(Resources.getString(ScriptClientView.class, "stopScript"));
        stopScript.setEnabled(false);
        stopScript.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopScript();
            }
        });
        formBuilder.add(stopScript).xy(7, 5);

        executionStateIconLabel = new JLabel();
        formBuilder.add(executionStateIconLabel).xy(9, 5);

        JLabel currentCommandLabel = WizardComponentFactory.createLabel(currentCommandModel);
        formBuilder.add(Resources.getString(ScriptClientView.class, "currentStep")).xy(1, 7);
        formBuilder.add(currentCommandLabel).xyw(3, 7, 9);

        // Fires only on user changes, which happen after this method has assigned scriptEngine.
        // The new value is passed to the engine and to scriptRepeating.
        checkRepeatingModel.addValueChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                LOGGER.info("Repeating has changed: {}", checkRepeatingModel.getValue());
                Boolean repeating = (Boolean) checkRepeatingModel.getValue();
                scriptRepeating.set(repeating);
                scriptEngine.setScriptRepeating(repeating);
            }
        });

        // Read-only; text arrives only through the log-model listeners below.
        coloredTextPane.setEditable(false);

        JScrollPane scrollPane = new JScrollPane(coloredTextPane);
        formBuilder.add(scrollPane).xyw(1, 9, 11);

        // Each added console line arrives as an indexed event whose new value is the ConsoleLine.
        // The timestamp is the time of display, for example "12:30:05.042 - >> Start script
        // execution.".
        pcsContent = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                LOGGER.info("Property was changed: {}", evt);

                // Non-indexed events on this property are ignored.
                if (evt instanceof IndexedPropertyChangeEvent) {
                    IndexedPropertyChangeEvent ipce = (IndexedPropertyChangeEvent) evt;

                    ConsoleLine newLine = (ConsoleLine) ipce.getNewValue();
                    if (newLine != null) {
                        String now = dateFormat.format(new Date());
                        coloredTextPane.append(newLine.getColor(), now + " - " + newLine.getMessage() + "\n");
                    }
                }

            }
        };
        logModel.addPropertyChangeListener("consoleContent", pcsContent);

        // A size event with value 0 means the log was emptied, so the pane is cleared. Other sizes
        // are ignored.
        pcsContentSize = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                LOGGER.info("Property was changed: {}", evt);

                if (evt.getNewValue() != null) {
                    Integer value = (Integer) evt.getNewValue();

                    if (value == 0) {
                        // clear the container
                        coloredTextPane.clear();
                    }
                }
            }
        };
        logModel.addPropertyChangeListener("consoleContentSize", pcsContentSize);

        // The context menu's clear entry empties both the log model and the pane.
        JPopupMenu popupMenu = new BasicPopupMenu();
        JMenuItem clearConsole = new JMenuItem(Resources.getString(ScriptClientView.class, "clear_console"));
        clearConsole.addActionListener(evt -> fireClearLogPane());
        popupMenu.add(clearConsole);
        coloredTextPane.setComponentPopupMenu(popupMenu);

        contentPanel = formBuilder.build();

        // controllerListener must implement both Scripting and ScriptEngineListener; otherwise
        // these casts throw ClassCastException.
        scriptEngine = new ScriptEngine<Scripting>((Scripting) controllerListener, scriptContext);
        scriptEngine.addScriptEngineListener((ScriptEngineListener) controllerListener);

        return contentPanel;
    }

    /**
     * @return the dockKey which is used to describe this dockable
     */
    @Override
    public DockKey getDockKey() {
        return DockKeys.DOCKKEY_SCRIPT_CLIENT_VIEW;
    }

    /**
     * @return the component that should be put inside the dockable
     */
    @Override
    public Component getComponent() {
        return contentPanel;
    }

    public void prepareModel(NodeProvider nodeProvider) {
    }

    /**
     * Resets the context, reads the file again so edits made on disk since selection are picked
     * up, and starts the engine only if loading succeeded.
     */
    private void startScript() {
        LOGGER.info("Start the script.");

        // The F5 binding calls the action directly, and disabling a JButton does not disable its
        // action. This check therefore repeats the button state: disabled with commands loaded is
        // treated as already running.
        if (!startScript.isEnabled() && scriptEngine.hasScriptCommands()) {
            LOGGER.warn(">>>> The script is running already!");
            return;
        }

        // cleanup the context
        cleanupContext(scriptContext);

        try {
            // load and prepare the commands
            String fileName = scriptClientModel.getScriptFilePath();
            // On failure, the catch disables startScript, so the check below falls to the "no
            // commands" branch even if the engine still holds the previous command list.
            prepareScript(fileName);
        }
        catch (IllegalArgumentException | IOException ex) {
            LOGGER.info("Load and process script file failed.", ex);

            startScript.setEnabled(false);
            startStepScript.setEnabled(false);

            TaskDialogs
                .build(JOptionPane.getFrameForComponent(desktop), Resources.getString(ScriptClientView.class,
                    "load-script-failed.instruction", new Object[] { ex.getMessage() }),
                    Resources.getString(ScriptClientView.class, "load-script-failed.text"))
                .error();
        }

        if (startScript.isEnabled() && scriptEngine.hasScriptCommands()) {
            coloredTextPane.setAutoscrolls(true);
            // Puts the caret at the end so the pane follows newly appended lines.
            coloredTextPane.setCaretPosition(coloredTextPane.getDocument().getLength());

            // The pending icon stays until the engine reports RUNNING through scriptStatusChanged.
            executionStateIconLabel.setIcon(executionPendingIcon);

            logModel.addConsoleLine(ConsoleColor.black, ">> Start script execution.");

            scriptEngine.startScript();
        }
        else {
            logModel.addConsoleLine(ConsoleColor.red, ">> No script commands available. Load script!");
        }
    }

    /**
     * Each key is first unregistered and then given a fresh empty map, so values from an earlier
     * run do not carry over. scriptErrors is only removed.
     */
    private void cleanupContext(final DefaultScriptContext scriptContext) {
        scriptContext.unregister("scriptErrors");

        scriptContext.unregister("parameters");
        scriptContext.register("parameters", new HashMap<String, Object>());

        scriptContext.unregister("options");
        scriptContext.register("options", new HashMap<String, Object>());
    }

    private void startStepScript() {
        LOGGER.info("Start step the script.");

        // Same guard as in startScript: F2 reaches this method even when the button is disabled.
        if (!startStepScript.isEnabled() && scriptEngine.hasScriptCommands()) {
            LOGGER.warn(">>>> The script is running already!");
            return;
        }

        // cleanup the context
        cleanupContext(scriptContext);

        try {
            // load and prepare the commands
            String fileName = scriptClientModel.getScriptFilePath();
            prepareScript(fileName);
        }
        catch (IllegalArgumentException | IOException ex) {
            LOGGER.info("Load and process script file failed.", ex);

            startScript.setEnabled(false);
            startStepScript.setEnabled(false);

            TaskDialogs
                .build(JOptionPane.getFrameForComponent(desktop), Resources.getString(ScriptClientView.class,
                    "load-script-failed.instruction", new Object[] { ex.getMessage() }),
                    Resources.getString(ScriptClientView.class, "load-script-failed.text"))
                .error();
        }

        if (startStepScript.isEnabled() && scriptEngine.hasScriptCommands()) {
            coloredTextPane.setAutoscrolls(true);
            coloredTextPane.setCaretPosition(coloredTextPane.getDocument().getLength());

            executionStateIconLabel.setIcon(executionPendingIcon);

            logModel.addConsoleLine(ConsoleColor.black, ">> Start step script execution.");
            // The callback runs once per command and returns TRUE to let it proceed. It uses
            // invokeAndWait, which throws an Error when called on the event thread, so it must be
            // called from another thread.
            scriptEngine.startStepScript(cmd -> {
                LOGGER.info("Execute command: {}", cmd);

                try {
                    // wait for a next step
                    nextStepLatch = new CountDownLatch(1);
                    // enable the button
                    SwingUtilities.invokeAndWait(() -> nextStepScript.setEnabled(true));

                    // wait on next step
                    nextStepLatch.await();
                    LOGGER.info("The next step latch has changed. Current count: {}", nextStepLatch.getCount());
                    // After release, the button is disabled on the event thread until the next
                    // command enables it again.
                    SwingUtilities.invokeAndWait(() -> nextStepScript.setEnabled(false));
                }
                catch (InvocationTargetException | InterruptedException ex) {
                    LOGGER.warn("Wait for next step failed.", ex);
                    // Interruption or a failed UI update yields FALSE instead of TRUE.
                    return Boolean.FALSE;
                }

                return Boolean.TRUE;
            });
        }
        else {
            logModel.addConsoleLine(ConsoleColor.red, ">> No script commands available. Load script!");
        }
    }

    private void nextStepScript() {
        LOGGER.info("Next step was performed.");
        // F3 also reaches this method directly, so the disabled-button check is repeated here.
        if (!nextStepScript.isEnabled() && scriptEngine.hasScriptCommands()) {
            LOGGER.warn(">>>> The script is running already!");
            return;
        }

        // Disabled at once so a second click has no effect before the waiting callback wakes.
        nextStepScript.setEnabled(false);

        // count down the latch
        if (nextStepLatch != null) {
            // Null before the first stepped command, in which case there is nothing to release.
            nextStepLatch.countDown();
        }
    }

    private void stopScript() {
        LOGGER.info("Stop the script.");

        logModel.addConsoleLine(ConsoleColor.black, ">> Stop script execution.");

        // Disabled here as well, before the engine is told to stop, so no further step can be
        // requested.
        nextStepScript.setEnabled(false);

        scriptEngine.stopScript();
    }

    /**
     * Reads the file as UTF-8 and turns each line into a command, numbering lines from 1. Only if
     * every line passes is the full list handed to the engine; the first bad line throws, and the
     * engine keeps its previous list. A null path gives IllegalArgumentException, which callers
     * catch together with IOException.
     */
    private void prepareScript(String fileName) throws IOException {
        if (fileName == null) {
            throw new IllegalArgumentException("No script selected.");
        }
        Path fFilePath = Paths.get(fileName);

        SwitchFunctionsScriptCommandFactory factory = new SwitchFunctionsScriptCommandFactory(consoleService);

        List<ScriptCommand<Scripting>> scriptCommands = new LinkedList<>();
        // The Scanner constructor throws IOException if the file cannot be opened, and
        // try-with-resources closes it on every path.
        try (Scanner scanner = new Scanner(fFilePath, StandardCharsets.UTF_8.name())) {
            for (int lineNumber = 1; scanner.hasNextLine(); lineNumber++) {
                processLine(lineNumber, scanner.nextLine().trim(), factory, scriptCommands);
            }
        }

        LOGGER.info("Prepared list of commands: {}", scriptCommands);
        scriptEngine.setScriptCommands(scriptCommands);
    }

    private void processLine(int lineNumber,
        String line, SwitchFunctionsScriptCommandFactory factory, List<ScriptCommand<Scripting>> scriptCommands) {
        LOGGER.info("Process line: {}", line);
        // Lines arrive trimmed, so "  # note" becomes "# note" and is skipped like blank lines.
        if (!line.startsWith("#") && !StringUtils.isBlank(line)) {
            LOGGER.info("Current line: {}", line);

            try {

                ScriptCommand<Scripting> command = factory.parse(line);
                // A command the factory returns as null is dropped without an error.
                if (command != null) {
                    scriptCommands.add(command);
                }
            }
            catch (NoSuchElementException ex) {
                // NoSuchElementException becomes IllegalArgumentException so callers handle a
                // single type. The line number and text go to the console, not into the exception.
                logModel.addConsoleLine(ConsoleColor.red, "Script error in line " + lineNumber + ": " + line);
                throw new IllegalArgumentException("Script error detected.");
            }
            catch (IllegalArgumentException ex) {
                logModel.addConsoleLine(ConsoleColor.red, "Script error in line " + lineNumber + ": " + line);
                // Rethrown unchanged after the offending line is logged to the console.
                throw ex;
            }
        }
        else {
            LOGGER.info("Skip comment or empty line.");
        }
    }

    private void fireClearLogPane() {
        LOGGER.info("clear the log pane.");

        // Both the model and the pane are cleared, so the pane is empty even if the model raises
        // no size event.
        logModel.clear();
        coloredTextPane.clear();
    }

    /**
     * Signal closing of the panel.
     */
    public void close() {
        LOGGER.info("Panel was closed. Cleanup property change listeners.");

        // Only the log-model listeners are removed here; the dock listener removes itself when the
        // view closes.
        logModel.removePropertyChangeListener("consoleContent", pcsContent);
        logModel.removePropertyChangeListener("consoleContentSize", pcsContentSize);
    }

    /**
     * May be called from any thread; all Swing updates are posted to the event thread. RUNNING
     * enables only stop. Stopped and finished states enable the start buttons and show the success
     * icon. Error and aborted states do the same with the error icon. Other statuses change
     * nothing.
     */
    public void scriptStatusChanged(final ScriptStatus scriptStatus) {
        SwingUtilities.invokeLater(() -> {
            switch (scriptStatus) {
                case RUNNING:
                    startScript.setEnabled(false);
                    startStepScript.setEnabled(false);
                    stopScript.setEnabled(true);

                    executionStateIconLabel.setIcon(executionRunningIcon);
                    break;
                case STOPPED:
                case FINISHED:
                    startScript.setEnabled(true);
                    startStepScript.setEnabled(true);
                    nextStepScript.setEnabled(false);
                    stopScript.setEnabled(false);

                    executionStateIconLabel.setIcon(executionFinishedIcon);
                    break;
                case FINISHED_WITH_ERRORS:
                case ABORTED:
                    startScript.setEnabled(true);
                    startStepScript.setEnabled(true);
                    nextStepScript.setEnabled(false);
                    stopScript.setEnabled(false);

                    executionStateIconLabel.setIcon(executionErrorIcon);
                    break;
                default:
                    break;
            }

        });
    }

    public void initKeyBindings() {
        LOGGER.info("Init the key bindings.");

        KeyStroke ksF5 = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
        // WHEN_IN_FOCUSED_WINDOW fires while any component in the window has focus. This needs
        // contentPanel and the actions from initComponents. Stop has no key.
        contentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksF5, "startScript");
        contentPanel.getActionMap().put("startScript", startScriptAction);

        KeyStroke ksF2 = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
        contentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksF2, "stepScript");
        contentPanel.getActionMap().put("stepScript", stepScriptAction);

        KeyStroke ksF3 = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
        contentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksF3, "nextStep");
        contentPanel.getActionMap().put("nextStep", nextStepScriptAction);
    }

    /**
     * Gets the help items from a new factory, writes them as an HTML table into a temp file and
     * opens it in the default browser. Failures are shown in an error dialog.
     */
    private void prepareHelp() {
        LOGGER.info("Prepare and show the script help in browser.");

        SwitchFunctionsScriptCommandFactory factory = new SwitchFunctionsScriptCommandFactory(consoleService);

        List<String> helpItems = factory.prepareHelp();

        File htmlFile;

        String fileName = "scriptClientHelp";

        try {
            File tempDir = new File(System.getProperty("java.io.tmpdir"));
            // createTempFile makes a new file with a unique name on every call, for example
            // scriptClientHelp12345.html, so the append flag writes into an empty file.
            File tempFile = File.createTempFile(fileName, ".html", tempDir);

            try (BufferedWriter writer =
                new BufferedWriter(new FileWriter(tempFile, StandardCharsets.UTF_8, true /* append */)); ) {

                writer.write("<html>" + "\n");
                writer.write("<head>" + "\n"
                    + "<style>" + "\n"
                    + "table, th, td {" + "\n"
                    + "  border: 1px solid black;" + "\n"
                    + "  border-collapse: collapse;" + "\n"
                    + "  padding: 15px;" + "\n"
                    + "}" + "\n"
                    + "th {" + "\n"
                    + "  background-color: #96D4D4;" + "\n"
                    + "}" + "\n"
                    + "</style>" + "\n"
                    + "<style>" + "\n"
                    + ".codeblock {" + "\n"
                    + "  font-family: monospace;" + "\n"
                    + "}" + "\n"
                    + "</style>" + "\n"
                    + "</head>" + "\n");
                writer.write("<body>" + "\n"
                    + "<table>" + "<tr>" + "<th>CalneVan-Wizard ScriptClient Commands</th>" + "</tr>");

                // Each help item is written as it is into its own table row.
                for (String helpItem : helpItems) {
                    writer.write("<tr>" + "<td>");
                    writer.write(helpItem + System.lineSeparator());
                    writer.write("</td>" + "</tr>");
                }
                writer.write("</table>" + "\n" + "</body>"
                    + "\n" + "</html>");
            }

            htmlFile = tempFile;

            // Opens the file only after the writer is closed, so the page is complete. Desktop
            // throws UnsupportedOperationException where browsing is unsupported, and that is
            // caught below.
            Desktop.getDesktop().browse(htmlFile.toURI());
        }
        catch (IOException | UnsupportedOperationException ex) {
            LOGGER.warn("Create help file failed.", ex);

            TaskDialogs
                .build(JOptionPane.getFrameForComponent(desktop), Resources.getString(ScriptClientView.class,
                    "show-script-help-failed.instruction", new Object[] { ex.getMessage() }),
                    Resources.getString(ScriptClientView.class, "show-script-help-failed.text"))
                .error();
        }
    }
}
