/*
 * Extends the aspect command with a wait. After setting each aspect, it polls the accessory state
 * until it equals the expected result, ignoring case, or the timeout passes. The line is read with
 * the inherited parseTasks, followed by the result word and two millisecond values. A miss is
 * printed in red and recorded as a script error, and the next task still runs.
 */
package org.calnevan.wizard.common.script.switching;

import java.util.Scanner;

import org.apache.commons.lang3.tuple.Pair;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.common.script.DefaultScriptContext;

/**
 * {@code activateAndWaitForAspect [--V<vid>:P<pid>] [--all] accessory=aspect ... expectedResult timeoutMs
 * intervalMs}: sets the aspects and waits until each accessory reports the expected execution state.
 */
public class ActivateAndWaitForAspectCommand extends ActivateAspectCommand {

    public static final String KEY = "activateAndWaitForAspect";

    private String expectedResult;

    /**
     * Milliseconds counted from the answer to activateAspect for each task, not for the whole
     * command.
     */
    private long timeout;

    /**
     * Pause in milliseconds between two state queries.
     */
    private long interval;

    public ActivateAndWaitForAspectCommand(final ConsoleService consoleService) {
        super(consoleService);
    }

    @Override
    protected void parseArguments(String arguments) {
        Scanner scanner = new Scanner(arguments);
        // Consumes the leading accessory=aspect tokens, so the next token is the expected state; a
        // missing or non-numeric timeout or interval makes the Scanner throw.
        parseTasks(scanner);
        expectedResult = scanner.next();
        timeout = scanner.nextLong();
        interval = scanner.nextLong();
    }

    @Override
    protected void execute(PortScripting scripting, DefaultScriptContext context, long uniqueId)
        throws InterruptedException {
        for (Pair<Integer, Integer> task : getTaskList()) {
            String state = scripting.activateAspect(uniqueId, task.getKey(), task.getValue());
            // The deadline is set per task. For example, timeout 2000 and interval 500 allow about
            // four further queries after the first answer.
            long end = System.currentTimeMillis() + timeout;
            // The answer of activateAspect is tested first, so no sleep happens when it already
            // matches.
            while (!expectedResult.equalsIgnoreCase(state) && System.currentTimeMillis() < end) {
                Thread.sleep(interval);
                state = scripting.getAccessoryState(uniqueId, task.getKey());
            }
            // Tested again because the loop also ends when the deadline passes.
            if (expectedResult.equalsIgnoreCase(state)) {
                consoleService.addConsoleLine(ConsoleColor.green, String.format(
                    "Node %s: accessory %d set to aspect %d: %s.", formatNode(uniqueId), task.getKey(), task.getValue(),
                    state));
            }
            else {
                String error = String.format("Node %s: accessory %d, aspect %d: state %s, expected %s within %d ms.",
                    formatNode(uniqueId), task.getKey(), task.getValue(), state, expectedResult, timeout);
                consoleService.addConsoleLine(ConsoleColor.red, error);
                context.addScriptError(error);
            }
        }
    }

    public String getExpectedResult() {
        return expectedResult;
    }
}
