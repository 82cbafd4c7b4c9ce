/*
 * Runs node scripts in steps that must come in order. prepareScriptContext creates the context,
 * and the caller registers the selected node under "selectedWizardNode". prepareVelocityContext
 * then sorts the header lines and registers the Velocity context, which renderScript needs.
 * substituteVariables fills @key@ placeholders, and parseAndApplyScript turns the rendered text
 * into commands. Runs execute one at a time on a single background thread. Each state of a run is
 * published as a property change event.
 */
package org.calnevan.wizard.nodescript.client.controller;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.script.ScriptCommand;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.common.script.DefaultScriptContext;
import org.calnevan.wizard.common.script.node.ConnectionNodeScripting;
import org.calnevan.wizard.common.script.node.CvGetAssertEqualsCommand;
import org.calnevan.wizard.common.script.node.CvSetCommand;
import org.calnevan.wizard.common.script.node.NodeScripting;
import org.calnevan.wizard.common.script.node.StringSetCommand;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.mvc.console.controller.ConsoleController;
import org.calnevan.wizard.nodescript.client.view.utils.NodeScriptUtils;
import org.calnevan.wizard.nodescript.script.node.NodeScriptCommandList;
import org.calnevan.wizard.nodescript.script.node.NodeScriptCommandList.ExecutionStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Prepares, renders and runs node scripts on the node of the wizard (context key "selectedWizardNode") of the
 * connection "main". A node script is a Velocity template: its header lines ({@code ##input}, {@code ##define},
 * {@code ##instruction}, ...) are template comments; the rendered lines are node commands ({@code cvSet},
 * {@code cvGetAssertEquals}, {@code stringSet}). Before rendering, {@code @key@} is replaced by the value the context
 * has for the key.
 */
@Component
public class NodeScriptProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeScriptProcessor.class);

    public static final String PROPERTY_EXECUTION_STATUS = "executionStatus";

    private static final String CONNECTION_ID = "main";

    private static final Pattern CONTEXT_VARIABLE = Pattern.compile("@(\\w+)@");

    /**
     * "##define $count = 4" gives group 1 "count" and group 2 " 4". No blank is allowed between $
     * and the name, but blanks are allowed around "=".
     */
    private static final Pattern DEFINE = Pattern.compile("##define\\s+\\$(\\w+)\\s*=(.*)");

    private final SettingsService settingsService;

    private final ConnectionService connectionService;

    private final NodeService nodeService;

    private final ConsoleService consoleService;

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * A single thread runs the scripts one after another in the order they were submitted. It is a
     * daemon thread, so a queued or running script does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nodeScriptProcessor");
        thread.setDaemon(true);
        return thread;
    });

    public NodeScriptProcessor(final SettingsService settingsService, final ConnectionService connectionService,
        final NodeService nodeService, final ConsoleService consoleService) {
        this.settingsService = settingsService;
        this.connectionService = connectionService;
        this.nodeService = nodeService;
        this.consoleService = consoleService;
    }

    /**
     * @return a new context for a script, with the language of the user ("lang")
     */
    public ApplicationContext prepareScriptContext() {
        ApplicationContext context = new ApplicationContext();
        // Locale.getLanguage gives the lowercase language code of the default locale, such as
        // "en".
        context.register("lang", Locale.getDefault().getLanguage());
        return context;
    }

    /**
     * @param listener
     *            gets the {@link ExecutionStatus} of the runs as new value
     */
    public void addExecutionStatusListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(PROPERTY_EXECUTION_STATUS, listener);
    }

    public void removeExecutionStatusListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(PROPERTY_EXECUTION_STATUS, listener);
    }

    /**
     * Registers the Velocity context of the script ("velocityContext": the variables of the node and the defines
     * {@code ##define $name=value}) and its "inputLines", "defineLines" and "instructionLines".
     */
    public void prepareVelocityContext(String scriptText, ApplicationContext context) {
        NodeInterface node = context.get("selectedWizardNode", NodeInterface.class);
        VelocityContext velocityContext =
            NodeScriptUtils.prepareVelocityNodeContext(node, settingsService, context.get("lang", String.class));

        List<String> inputLines = new ArrayList<>();
        List<String> defineLines = new ArrayList<>();
        List<String> instructionLines = new ArrayList<>();
        // \R matches any line break, including \r\n, so scripts with either line ending are split
        // the same way.
        for (String line : scriptText.split("\\R")) {
            String trimmed = line.trim();
            // The prefixes are checked on the trimmed line, so indented header lines also count;
            // all other lines are ignored here.
            if (trimmed.startsWith("##input")) {
                inputLines.add(trimmed);
            }
            else if (trimmed.startsWith("##instruction")) {
                instructionLines.add(trimmed);
            }
            else if (trimmed.startsWith("##define")) {
                Matcher matcher = DEFINE.matcher(trimmed);
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("The define line is not valid: " + line);
                }
                // The value is rendered against the context as it stands at this point. A define
                // can therefore use the node variables and earlier defines, but not later ones.
                // For example, "##define $a=5" followed by "##define $b=$a" gives b the value 5.
                String value = render(matcher.group(2).trim(), velocityContext);
                // StringUtils.isNumeric accepts only digits, so "12" becomes Integer 12 while
                // "-1", "1.5" and "" stay strings. A digit string beyond int range makes
                // Integer.valueOf throw NumberFormatException.
                velocityContext.put(matcher.group(1), StringUtils.isNumeric(value) ? Integer.valueOf(value) : value);
                defineLines.add(trimmed);
            }
        }
        context.register("velocityContext", velocityContext);
        context.register("inputLines", inputLines);
        context.register("defineLines", defineLines);
        context.register("instructionLines", instructionLines);
    }

    /**
     * Replaces each {@code @key@} of the script by the value of the key in the context; keys without value stay.
     */
    public void substituteVariables(StringBuilder script, ApplicationContext context) {
        // The matcher works on a snapshot of the builder's text; the builder is only rewritten
        // after all matches have been handled.
        Matcher matcher = CONTEXT_VARIABLE.matcher(script.toString());
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            Object value = context.get(matcher.group(1), Object.class);
            // quoteReplacement makes $ and \ in a value literal, since appendReplacement would
            // otherwise read "$1" as a group reference. A key without a value is replaced by its
            // own match, so "@x@" stays unchanged.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value.toString() : matcher.group()));
        }
        matcher.appendTail(result);
        // The caller's builder is rewritten in place, so the substituted text is what renderScript
        // reads later.
        script.setLength(0);
        script.append(result);
    }

    /**
     * @return the script rendered with the Velocity context of the context
     */
    public String renderScript(StringBuilder script, ApplicationContext context) {
        // Reads the "velocityContext" that prepareVelocityContext registered, so that method must
        // have run on this context first.
        return render(script.toString(), context.get("velocityContext", VelocityContext.class));
    }

    private static String render(String template, VelocityContext velocityContext) {
        StringWriter writer = new StringWriter();
        // Uses the static Velocity engine; "nodescript" is only the log tag of the evaluation.
        Velocity.evaluate(velocityContext, writer, "nodescript", template);
        return writer.toString();
    }

    /**
     * Parses the node commands of the rendered script and runs them in the background on the node of the context.
     * The listeners get the states of the run.
     *
     * @throws IllegalArgumentException
     *             if a line is no valid node command; nothing is run then
     */
    public void parseAndApplyScript(String script, ApplicationContext context) {
        // Parsing happens on the calling thread before anything is queued, so an invalid line
        // throws to the caller and no command of the script runs.
        NodeScriptCommandList commandList = parseScript(script);
        NodeInterface node = context.get("selectedWizardNode", NodeInterface.class);
        LOGGER.info("Apply {} commands on node: {}", commandList.getCommands().size(), node);
        // Each run gets a fresh DefaultScriptContext, and the callback is invoked once for each
        // state the command list reports.
        executor.execute(() -> commandList.execute(nodeScripting(node), new DefaultScriptContext(), status -> {
            if (status == ExecutionStatus.finishedWithErrors || status == ExecutionStatus.aborted) {
                // the completion page refers the user to the console
                ConsoleController.ensureConsoleVisible();
            }
            // With an old value of null, PropertyChangeSupport fires every time, even when the
            // same status is reported twice.
            propertyChangeSupport.firePropertyChange(PROPERTY_EXECUTION_STATUS, null, status);
        }));
    }

    /**
     * @return the node functions of the commands on the node of the wizard or on all nodes of its connection
     */
    private NodeScripting nodeScripting(NodeInterface selectedNode) {
        // The supplier always returns the node captured here, not whatever node is selected when a
        // command runs.
        return new ConnectionNodeScripting(connectionService, nodeService, CONNECTION_ID, () -> selectedNode) {
            @Override
            protected NodeInterface findNode(long uniqueId) {
                // A command that names the selected node's id gets that node directly; any other
                // id is looked up by ConnectionNodeScripting.
                return selectedNode.getUniqueId() == uniqueId ? selectedNode : super.findNode(uniqueId);
            }
        };
    }

    private NodeScriptCommandList parseScript(String script) {
        NodeScriptCommandList commandList = new NodeScriptCommandList();
        String[] lines = script.split("\\R");
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].trim();
            // Velocity drops ## comment lines while rendering, but any remaining line beginning
            // with # is skipped as well, as are empty lines.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Function<ConsoleService, ScriptCommand<NodeScripting>> factory;
            // The command key is the text before the first blank; a line without a blank is taken
            // whole as the key.
            switch (StringUtils.substringBefore(line, " ")) {
                case CvSetCommand.KEY:
                    factory = CvSetCommand::new;
                    break;
                case CvGetAssertEqualsCommand.KEY:
                    factory = CvGetAssertEqualsCommand::new;
                    break;
                case StringSetCommand.KEY:
                    factory = StringSetCommand::new;
                    break;
                default:
                    // Line numbers are 1-based and count lines of the rendered text, so they can
                    // differ from the lines of the template.
                    throw new IllegalArgumentException(String.format("Line %d: unknown command: %s", index + 1, line));
            }
            // Each line gets a new command instance, which is given the console service.
            ScriptCommand<NodeScripting> command = factory.apply(consoleService);
            try {
                command.parse(line);
            }
            catch (RuntimeException ex) {
                // Any runtime failure of parse is reported as IllegalArgumentException with the
                // line number, and the original exception is kept as the cause.
                throw new IllegalArgumentException(String.format("Line %d: %s", index + 1, ex.getMessage()), ex);
            }
            commandList.addCommand(command);
        }
        return commandList;
    }
}
