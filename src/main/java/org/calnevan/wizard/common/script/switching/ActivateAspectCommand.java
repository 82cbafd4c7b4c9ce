/*
 * Parses accessory=aspect pairs from the line and sets each aspect on one node in line order,
 * printing the state the node answers. parseTasks is shared with the waiting subclass, which reads
 * further tokens after the pairs. Only this class's parseArguments rejects a token left over.
 */
package org.calnevan.wizard.common.script.switching;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang3.tuple.Pair;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.common.script.DefaultScriptContext;
import org.calnevan.wizard.common.script.node.AbstractNodeScriptCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code activateAspect [--V<vid>:P<pid>] [--all] accessory=aspect ...}: sets the aspects of the accessories. A pair
 * whose aspect is not a number is skipped.
 */
public class ActivateAspectCommand extends AbstractNodeScriptCommand<PortScripting> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActivateAspectCommand.class);

    public static final String KEY = "activateAspect";

    /**
     * A token must be digits, an equals sign and at least one non-space character; whether the
     * aspect is numeric is checked only when parsing.
     */
    private static final String TASK = "\\d+=\\S+";

    /**
     * Filled by parseTasks, which appends to it, and read by execute and by the waiting subclass
     * through getTaskList.
     */
    private final List<Pair<Integer, Integer>> taskList = new ArrayList<>();

    public ActivateAspectCommand(final ConsoleService consoleService) {
        super(consoleService);
    }

    @Override
    protected void parseArguments(String arguments) {
        Scanner scanner = new Scanner(arguments);
        parseTasks(scanner);
        // A token of another form, such as abc, ends the pair loop and is rejected here.
        if (scanner.hasNext()) {
            throw new IllegalArgumentException("Expected accessory=aspect: " + scanner.next());
        }
    }

    /**
     * Reads the leading {@code accessory=aspect} pairs of the scanner.
     */
    protected void parseTasks(Scanner scanner) {
        // hasNext(TASK) must match the whole next token, so the loop stops at the first token of
        // another form and leaves it in the scanner.
        while (scanner.hasNext(TASK)) {
            String[] task = scanner.next().split("=");
            try {
                // An aspect that is not an integer, as in 5=on, fails Integer.valueOf; that pair
                // is logged and skipped while parsing goes on.
                taskList.add(Pair.of(Integer.valueOf(task[0]), Integer.valueOf(task[1])));
            }
            catch (NumberFormatException ex) {
                LOGGER.warn("Skip invalid task: {}={}", task[0], task[1]);
            }
        }
    }

    @Override
    protected void execute(PortScripting scripting, DefaultScriptContext context, long uniqueId)
        throws InterruptedException {
        for (Pair<Integer, Integer> task : taskList) {
            // The returned state is only printed here; nothing compares it with an expected
            // result.
            String state = scripting.activateAspect(uniqueId, task.getKey(), task.getValue());
            consoleService.addConsoleLine(ConsoleColor.green, String.format("Node %s: accessory %d set to aspect %d: %s.",
                formatNode(uniqueId), task.getKey(), task.getValue(), state));
        }
    }

    public List<Pair<Integer, Integer>> getTaskList() {
        return taskList;
    }
}
