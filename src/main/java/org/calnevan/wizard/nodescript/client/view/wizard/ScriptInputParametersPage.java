/*
 * Wizard page that loads the chosen node script, builds input controls for the script's declared
 * inputs, and on NEXT runs the script through a NodeScriptProcessor. setupWizardButtons reads the
 * script text into sbScript, has the processor prepare the velocity context and line lists, and
 * fills inputPanelMap. The PAGE_CLOSING handler later copies each panel's value into the velocity
 * context, then substitutes, renders, parses and applies the script. The processor reports status
 * changes through a listener that hands them to handleExecutionStatusChange. That method publishes
 * the status in the shared ApplicationContext and opens scriptFinishedLock, which other code can
 * wait on.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.DefaultWizardPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.velocity.VelocityContext;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.nodescript.client.controller.NodeScriptProcessor;
import org.calnevan.wizard.nodescript.client.view.input.AbstractInputSelectionPanel;
import org.calnevan.wizard.nodescript.client.view.input.InputParametersDialog;
import org.calnevan.wizard.nodescript.client.view.utils.NodeScriptUtils;
import org.calnevan.wizard.nodescript.script.node.NodeScriptCommandList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page state is shared with other wizard code only through scriptContext keys such as
 * "scriptPanel", "scriptExecutionStatus", "scriptExecutionStatusLock" and "velocityContext".
 */
public class ScriptInputParametersPage extends DefaultWizardPage {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptInputParametersPage.class);

    private final ApplicationContext scriptContext;

    /**
     * Looked up once at construction, so "nodeScriptProcessor" must be registered in the context
     * before this page is built.
     */
    private NodeScriptProcessor nodeScriptProcessor;

    private JScrollPane scrollPane;

    private JPanel contentPanel;

    private JPanel parameterPanel;

    /**
     * Raw script text, rebuilt on each setupWizardButtons call with a platform line separator
     * after every line; NEXT passes it to substitution and rendering.
     */
    private StringBuilder sbScript;

    /**
     * Maps a variable name to the panel that supplies its value; it is filled by
     * prepareContentPanel and cleared when the chosen script has no input lines.
     */
    private final Map<String, AbstractInputSelectionPanel> inputPanelMap = new HashMap<>();

    private PropertyChangeListener executionStatusListener;

    public ScriptInputParametersPage(Icon icon, ApplicationContext scriptContext) {
        super(Resources.getString(ScriptInputParametersPage.class, "title"),
            Resources.getString(ScriptInputParametersPage.class, "description"), icon);
        this.scriptContext = scriptContext;

        // The fixed 400x600 preferred size does not change with the content; the scroll pane
        // inside handles content larger than this.
        contentPanel = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(400, 600);
            }
        };
        parameterPanel = new JPanel();

        nodeScriptProcessor =
            scriptContext.get("nodeScriptProcessor", NodeScriptProcessor.class);
    }

    /**
     * @return returns the index of the selected step
     */
    public int getSelectedStepIndex() {
        // Returns the constant 3 whatever the page state.
        return 3;
    }

    /**
     * False while a run is in progress and true once it reaches finished, finishedWithErrors or
     * aborted; it is also used as the monitor that waiters are notified on.
     */
    private AtomicBoolean scriptFinishedLock = new AtomicBoolean();

    @Override
    protected void initContentPane() {
        super.initContentPane();

        // Wraps the initially empty parameter panel; setupWizardButtons later swaps the viewport
        // view instead of rebuilding the scroll pane.
        scrollPane = new JScrollPane(parameterPanel);
        contentPanel.add(scrollPane);

        addComponent(contentPanel, true);

        // Registered again in setupWizardButtons because the NEXT handler unregisters it in its
        // finally block.
        scriptContext.register("scriptPanel", contentPanel);

        addPageListener(new PageListener() {
            @Override
            public void pageEventFired(PageEvent e) {
                switch (e.getID()) {
                    // Only PAGE_CLOSING from a JButton named "NEXT" starts a run. Every other page
                    // event is ignored.
                    case PageEvent.PAGE_CLOSING:
                        if (e.getSource() instanceof JButton) {
                            JButton button = (JButton) e.getSource();
                            if ("NEXT".equals(button.getName())) {
                                LOGGER.info("The next button was pressed.");

                                // Reset before the run so any thread waiting on the lock sees the
                                // run as not finished.
                                synchronized (scriptFinishedLock) {
                                    scriptFinishedLock.set(false);
                                }

                                // Drops the previous run's status so readers never see a stale
                                // result before the new run reports.
                                scriptContext.unregister("scriptExecutionStatus");

                                LOGGER.info("Add the user input values to velocity context.");
                                VelocityContext velocityContext =
                                    scriptContext.get("velocityContext", VelocityContext.class);
                                // Each value is put under its variable name, replacing any value
                                // of the same name already in the context.
                                for (Map.Entry<String, AbstractInputSelectionPanel> entry : inputPanelMap.entrySet()) {
                                    String variableName = entry.getKey();
                                    Object value = entry.getValue().getSelectedValue();
                                    LOGGER.info("Add to velocity context, variable name: {}, value: {}", variableName,
                                        value);
                                    velocityContext.put(variableName, value);
                                }

                                // parse and run the script
                                executionStatusListener = new PropertyChangeListener() {
                                    @Override
                                    public void propertyChange(PropertyChangeEvent evt) {
                                        LOGGER.info("Received change event: {}", evt);
                                        Object value = evt.getNewValue();
                                        if (value != null) {
                                            // Any non-null value that is not an ExecutionStatus
                                            // makes this cast throw ClassCastException.
                                            NodeScriptCommandList.ExecutionStatus executionStatus =
                                                (NodeScriptCommandList.ExecutionStatus) value;
                                            SwingUtilities.invokeLater(() -> handleExecutionStatusChange(
                                                executionStatus, executionStatusListener));
                                        }
                                        else {
                                            LOGGER.warn("No value available.");
                                        }
                                    }
                                };

                                try {
                                    // The lock and the listener are registered before the run
                                    // starts so that waiters and status events are in place when
                                    // execution begins.
                                    scriptContext.register("scriptExecutionStatusLock", scriptFinishedLock);
                                    nodeScriptProcessor.addExecutionStatusListener(executionStatusListener);

                                    // handle the variables
                                    nodeScriptProcessor.substituteVariables(sbScript, scriptContext);

                                    LOGGER.info("Script after substitution of variables: {}", sbScript);

                                    String rendered = nodeScriptProcessor.renderScript(sbScript, scriptContext);
                                    LOGGER.info("Rendered script: {}", rendered);

                                    nodeScriptProcessor.parseAndApplyScript(rendered, scriptContext);

                                    LOGGER.info("Apply script on node has finished.");
                                }
                                catch (Exception ex) {
                                    LOGGER.warn("Apply script on node failed.", ex);

                                    handleExecutionStatusChange(NodeScriptCommandList.ExecutionStatus.aborted,
                                        executionStatusListener);

                                    setAllowClosing(false);
                                }
                                finally {
                                    // Runs on success and failure alike, so "scriptPanel" is
                                    // always unregistered after a NEXT attempt.
                                    scriptContext.unregister("scriptPanel");

                                }
                            }
                        }
                        break;
                    default:
                }
            }

        });
    }

    /**
     * Terminal states remove the listener, store the status and set the lock to true with
     * notifyAll, waking every waiter. Any other state is only stored under
     * "scriptExecutionStatus".
     */
    private void handleExecutionStatusChange(NodeScriptCommandList.ExecutionStatus executionStatus,
        PropertyChangeListener executionStatusListener) {
        LOGGER.info("The execution of the script has changed: {}", executionStatus);
        switch (executionStatus) {
            case finished:
            case finishedWithErrors:
                LOGGER.info("The execution of the script has finished.");
                // cleanup the status listener and store only the current
                nodeScriptProcessor.removeExecutionStatusListener(executionStatusListener);
                scriptContext.register("scriptExecutionStatus", executionStatus);

                // signal that the execution has finished
                synchronized (scriptFinishedLock) {
                    scriptFinishedLock.set(true);
                    scriptFinishedLock.notifyAll();
                }
                break;
            case aborted:
                LOGGER.info("The execution of the script was aborted.");
                // cleanup the status listener and store only the current
                nodeScriptProcessor.removeExecutionStatusListener(executionStatusListener);
                scriptContext.register("scriptExecutionStatus", executionStatus);

                // signal that the execution has finished
                synchronized (scriptFinishedLock) {
                    scriptFinishedLock.set(true);
                    scriptFinishedLock.notifyAll();
                }
                break;
            default:
                // other states get stored
                LOGGER.info("The execution of the script was signalled: {}", executionStatus);
                scriptContext.register("scriptExecutionStatus", executionStatus);
                break;
        }

    }

    @Override
    public void setupWizardButtons() {
        LOGGER.info("Setup the wizard buttons.");

        // button state events
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.BACK);
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.NEXT);
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, ButtonNames.NEXT);

        // FINISH stays hidden on this page; the run is started through NEXT.
        fireButtonEvent(ButtonEvent.HIDE_BUTTON, ButtonNames.FINISH);

        // fetch the selected path
        URI selectedPath = scriptContext.get("selectedNodescriptPath", URI.class);
        LOGGER.info("Fetched the selected path: {}", selectedPath);
        // With no selected path, nothing is read and NEXT is hidden.
        if (selectedPath != null) {

            String scheme = selectedPath.getScheme();
            LOGGER.info("Current scheme: {}", scheme);

            // read the script file
            sbScript = new StringBuilder();
            BufferedReader reader;

            // A file URI is read straight from disk using the encoding detected for that file.
            if ("file".equals(scheme)) {
                String encoding = NodeScriptUtils.detectFileEncoding(new File(selectedPath));

                try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(new File(selectedPath)), encoding));) {
                    reader = r;

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sbScript.append(line);
                        sbScript.append(System.lineSeparator());
                    }
                }
                catch (FileNotFoundException ex) {
                    LOGGER.warn("The selected nodescript file was not found.", ex);
                }
                catch (IOException ex) {
                    LOGGER.warn("Get the content of the nodescript file failed.", ex);
                }
            }
            else {
                // For other schemes, the text after the last "!" is used as a classpath resource
                // path, for example "jar:file:/app.jar!/scripts/a.ns" gives "/scripts/a.ns"; a URI
                // without "!" is used whole.
                String[] array = selectedPath.toString().split("!");
                String filePath = array[array.length - 1];

                String encoding = null;
                // Encoding is detected on one stream, and a separate stream is opened for reading;
                // if detection throws, UTF-8 is used.
                try (InputStream is = ScriptInputParametersPage.class.getResourceAsStream(filePath);) {
                    encoding = NodeScriptUtils.detectFileEncoding(is);
                }
                catch (Exception ex) {
                    LOGGER.warn("Detect encoding from stream failed: {}", filePath, ex);
                    encoding = "UTF-8";
                }

                // read the file contents
                try (BufferedReader r =
                    new BufferedReader(new InputStreamReader(
                        ScriptInputParametersPage.class.getResourceAsStream(filePath), encoding));) {
                    reader = r;

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sbScript.append(line);
                        sbScript.append(System.lineSeparator());
                    }
                }
                catch (Exception ex) {
                    LOGGER.warn("Get the content of the nodescript file failed.", ex);
                }
            }

            // Registered again because the previous NEXT attempt unregistered it.
            scriptContext.register("scriptPanel", contentPanel);
            try {
                // create the velocity context
                nodeScriptProcessor.prepareVelocityContext(sbScript.toString(), scriptContext);

                // Re-enables NEXT after a successful prepare, since an earlier failure on this
                // page disables it.
                fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.NEXT);

                // fetch the fields prepared in the scriptcontext
                VelocityContext velocityContext =
                    scriptContext.get("velocityContext", VelocityContext.class);
                // These lists and the velocity context are read from the context only after
                // prepareVelocityContext has run.
                List<String> inputLines = (List<String>) scriptContext.get("inputLines", List.class);
                List<String> defineLines = (List<String>) scriptContext.get("defineLines", List.class);
                List<String> instructionLines = (List<String>) scriptContext.get("instructionLines", List.class);

                // A script with input lines gets the panel of its inputs; one without gets an empty
                // panel and no inputs, so none of a script chosen before stays.
                if (CollectionUtils.isNotEmpty(inputLines)) {
                    // get the configured language
                    String lang = scriptContext.get("lang", String.class);
                    LOGGER.info("Current lang: {}", lang);

                    InputParametersDialog inputParametersDialog = new InputParametersDialog();
                    // This local contentPanel shadows the field, so the field stays the outer
                    // panel registered as "scriptPanel".
                    JPanel contentPanel = inputParametersDialog.prepareContentPanel(scriptContext, velocityContext,
                        inputLines, instructionLines, defineLines, lang, inputPanelMap);
                    parameterPanel = contentPanel;

                    LOGGER.info("Set the new viewport view");
                    scrollPane.setViewportView(contentPanel);
                    // The scroll pane takes the new panel's preferred size so the inputs are laid
                    // out at their natural size.
                    scrollPane.setPreferredSize(contentPanel.getPreferredSize());
                }
                else {
                    // Clearing the map prevents NEXT from pushing input values left over from a
                    // previously chosen script.
                    inputPanelMap.clear();
                    parameterPanel = new JPanel();
                    scrollPane.setViewportView(parameterPanel);
                }
            }
            catch (Exception ex) {
                // A prepare failure disables NEXT, so a script whose inputs could not be built
                // cannot be run from this page.
                LOGGER.warn("Prepare the input parameters failed.", ex);

                fireButtonEvent(ButtonEvent.DISABLE_BUTTON, ButtonNames.NEXT);
            }
        }
        else {
            fireButtonEvent(ButtonEvent.HIDE_BUTTON, ButtonNames.NEXT);
        }
    }
}
