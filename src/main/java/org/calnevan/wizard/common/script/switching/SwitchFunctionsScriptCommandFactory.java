/*
 * Turns a script line into a parsed command. The first whitespace-separated word picks the command
 * class, and a new instance is created for every line. The whole line is handed to that instance's
 * parse method. The result is cast to ScriptCommand<Scripting> so callers can treat all commands
 * alike; the scripting object used at run time must then implement the interface each command
 * needs. prepareHelp returns fixed HTML help texts for the same keywords.
 */
package org.calnevan.wizard.common.script.switching;

import java.util.List;

import org.calnevan.wizard.api.script.ScriptCommand;
import org.calnevan.wizard.api.script.Scripting;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.common.script.node.CvGetAssertEqualsCommand;
import org.calnevan.wizard.common.script.node.CvSetCommand;
import org.calnevan.wizard.common.script.node.NodeScripting;
import org.calnevan.wizard.common.script.node.StringSetCommand;

/**
 * Creates the script commands of the switching functions from the script lines, by their keyword.
 */
public class SwitchFunctionsScriptCommandFactory {

    /**
     * Already HTML-escaped because it is only inserted into the help texts.
     */
    private static final String NODE_OPTIONS = "[--V&lt;vid&gt;:P&lt;pid&gt;] [--all] ";

    private final ConsoleService consoleService;

    public SwitchFunctionsScriptCommandFactory(final ConsoleService consoleService) {
        this.consoleService = consoleService;
    }

    /**
     * @return the parsed command of the line
     * @throws IllegalArgumentException
     *             or {@link java.util.NoSuchElementException} if the keyword is unknown or the line is not valid
     */
    @SuppressWarnings("unchecked")
    public ScriptCommand<Scripting> parse(String line) {
        // The line is trimmed first, so an indented line still yields its keyword; an empty line
        // gives an empty keyword and reaches the default branch.
        String keyword = line.trim().split("\\s+")[0];
        ScriptCommand<?> command;
        switch (keyword) {
            case CvSetCommand.KEY:
                // The node commands are typed for NodeScripting and need nothing beyond it.
                command = new CvSetCommand<NodeScripting>(consoleService);
                break;
            case CvGetAssertEqualsCommand.KEY:
                command = new CvGetAssertEqualsCommand<NodeScripting>(consoleService);
                break;
            case StringSetCommand.KEY:
                command = new StringSetCommand<NodeScripting>(consoleService);
                break;
            case ActivateAspectCommand.KEY:
                // These are not generic; they are bound to PortScripting through their superclass.
                command = new ActivateAspectCommand(consoleService);
                break;
            case ActivateAndWaitForAspectCommand.KEY:
                command = new ActivateAndWaitForAspectCommand(consoleService);
                break;
            case QueryFeedbackAndExpectCommand.KEY:
                command = new QueryFeedbackAndExpectCommand<PortScripting>(consoleService);
                break;
            default:
                throw new IllegalArgumentException("Unknown command: " + keyword);
        }
        // Parsing happens here, so a malformed line throws before any command is returned.
        command.parse(line);
        // The cast is unchecked and generics are erased. A scripting object that lacks a command's
        // interface fails with ClassCastException only when that command executes.
        return (ScriptCommand<Scripting>) command;
    }

    /**
     * @return the help of each command as HTML
     */
    public List<String> prepareHelp() {
        // One HTML entry per keyword in the same order as the switch, ending with a note on
        // comment lines; < and > inside the texts are written as entities.
        return List.of(
            "<span class=\"codeblock\">cvSet " + NODE_OPTIONS + "cv=value ...</span><br>"
                + "Write the CV values of the selected node, or of all nodes with --all. "
                + "With --V&lt;vid&gt;:P&lt;pid&gt; only nodes of this product are written.",
            "<span class=\"codeblock\">cvGetAssertEquals " + NODE_OPTIONS + "cv=value ...</span><br>"
                + "Read the CVs and check that they have the values.",
            "<span class=\"codeblock\">stringSet " + NODE_OPTIONS
                + "--namespace=n --index=i --value=text</span><br>"
                + "Write the string; the value is the rest of the line.",
            "<span class=\"codeblock\">activateAspect " + NODE_OPTIONS + "accessory=aspect ...</span><br>"
                + "Set the aspects of the accessories.",
            "<span class=\"codeblock\">activateAndWaitForAspect " + NODE_OPTIONS
                + "accessory=aspect ... expectedState timeoutMs intervalMs</span><br>"
                + "Set the aspects and wait until each accessory reports the expected state, e.g. SUCCESSFUL; "
                + "the state is queried every intervalMs until timeoutMs.",
            "<span class=\"codeblock\">feedbackQueryState [--wait=seconds] [--message=\"text\"] port FREE|OCCUPIED"
                + "</span><br>"
                + "Query the feedback port of the selected node and check its state. With --wait a dialog shows the "
                + "message and the port is queried until it has the state or the time is over.",
            "Lines starting with # are comments.");
    }
}
