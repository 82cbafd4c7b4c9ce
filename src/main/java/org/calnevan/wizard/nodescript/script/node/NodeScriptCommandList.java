/*
 * Holds an ordered list of commands and runs them in order on the calling thread, reporting
 * progress to a consumer as a running state followed by exactly one final state. Errors recorded
 * in the shared script context turn a completed run into finishedWithErrors; an interrupt or an
 * unchecked exception skips the remaining commands and ends the run as aborted.
 */
package org.calnevan.wizard.nodescript.script.node;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.calnevan.wizard.api.script.ScriptCommand;
import org.calnevan.wizard.common.script.DefaultScriptContext;
import org.calnevan.wizard.common.script.node.NodeScripting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node commands of a rendered node script, run one after the other.
 */
public class NodeScriptCommandList {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeScriptCommandList.class);

    /**
     * The states of a run; finished, finishedWithErrors and aborted end it.
     */
    public enum ExecutionStatus {
        running, finished, finishedWithErrors, aborted;
    }

    /**
     * Insertion order is the run order; getCommands hands out this list itself.
     */
    private final List<ScriptCommand<NodeScripting>> commands = new ArrayList<>();

    public void addCommand(ScriptCommand<NodeScripting> command) {
        commands.add(command);
    }

    public List<ScriptCommand<NodeScripting>> getCommands() {
        return commands;
    }

    /**
     * Runs the commands. A failed check is an error of the context and the run goes on; an exception aborts it.
     *
     * @param statusConsumer
     *            gets each state of the run, the last one ends it
     */
    public void execute(NodeScripting scripting, DefaultScriptContext context,
        Consumer<ExecutionStatus> statusConsumer) {
        // Running is always sent before the first command, even for an empty list, which then goes
        // straight to its final state.
        statusConsumer.accept(ExecutionStatus.running);
        ExecutionStatus status;
        try {
            for (ScriptCommand<NodeScripting> command : commands) {
                LOGGER.info("Execute the command: {}", command);
                command.execute(scripting, context);
            }
            // Errors that were already in the context before the run also count, since only the
            // context's list is checked.
            status = context.getScriptErrors().isEmpty() ? ExecutionStatus.finished : ExecutionStatus.finishedWithErrors;
        }
        catch (InterruptedException ex) {
            // Restores the interrupt flag that the exception cleared, so callers up the stack
            // still see the interrupt.
            Thread.currentThread().interrupt();
            context.addScriptError("The script was interrupted.");
            status = ExecutionStatus.aborted;
        }
        catch (RuntimeException ex) {
            LOGGER.warn("Execute the command failed.", ex);
            // The exception's message becomes the last script error, so it can be shown as the
            // reason for the abort.
            context.addScriptError(ex.getMessage());
            status = ExecutionStatus.aborted;
        }
        statusConsumer.accept(status);
    }
}
