/*
 * Parses a command line in two stages. parse strips the keyword, consumes any leading node options
 * and hands the rest to the subclass's parseArguments. execute then asks the scripting for the
 * matching nodes and runs the per-node execute once for each, so parse must come first.
 */
package org.calnevan.wizard.common.script.node;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.calnevan.wizard.api.script.ScriptCommand;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.common.script.DefaultScriptContext;

/**
 * A command on nodes, with the options {@code --V<vid>:P<pid>} (only nodes of this product) and {@code --all} (all
 * nodes instead of the selected node) after its keyword.
 */
public abstract class AbstractNodeScriptCommand<T extends NodeScripting> implements ScriptCommand<T> {

    /**
     * Each option must be followed by whitespace or the end of the text; e.g. in --V1:P2 --all 5=1
     * both options are consumed, leaving 5=1.
     */
    private static final Pattern NODE_OPTION = Pattern.compile("(--V(\\d+):P(\\d+)|--all)(\\s+|$)");

    private static final Pattern NUMBER_PAIR = Pattern.compile("(\\d+)=(\\d+)");

    protected final ConsoleService consoleService;

    private String line;

    private List<Integer> vidPid;

    private boolean processAllNodes;

    protected AbstractNodeScriptCommand(final ConsoleService consoleService) {
        this.consoleService = consoleService;
    }

    @Override
    public void parse(String line) {
        this.line = line.trim();
        // Drops the first word and the whitespace after it; a line that holds only the keyword
        // leaves an empty string.
        String arguments = this.line.replaceFirst("^\\S+\\s*", "");
        Matcher matcher = NODE_OPTION.matcher(arguments);
        // lookingAt anchors at the start, so options are taken only before the first plain
        // argument; when --V repeats, the last one wins.
        while (matcher.lookingAt()) {
            if (matcher.group(2) != null) {
                vidPid = List.of(Integer.valueOf(matcher.group(2)), Integer.valueOf(matcher.group(3)));
            }
            else {
                processAllNodes = true;
            }
            arguments = arguments.substring(matcher.end());
            matcher = NODE_OPTION.matcher(arguments);
        }
        parseArguments(arguments);
    }

    /**
     * Parse the arguments after the node options.
     */
    protected abstract void parseArguments(String arguments);

    /**
     * @return the {@code number=number} pairs of the arguments
     * @throws IllegalArgumentException
     *             if an argument is no such pair
     */
    protected static List<Pair<Integer, Integer>> parseNumberPairs(String arguments) {
        List<Pair<Integer, Integer>> pairs = new ArrayList<>();
        // An empty arguments string splits into one empty element, which fails the pattern and
        // throws; digits too large for an int throw NumberFormatException.
        for (String argument : arguments.split("\\s+")) {
            Matcher matcher = NUMBER_PAIR.matcher(argument);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Expected number=number: " + argument);
            }
            pairs.add(Pair.of(Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2))));
        }
        return pairs;
    }

    @Override
    public void execute(T scripting, DefaultScriptContext context) throws InterruptedException {
        // Without options, vidPid stays null and processAllNodes false; how these values select
        // nodes is left to the scripting.
        List<Long> nodes = scripting.getNodes(vidPid, processAllNodes);
        if (nodes.isEmpty()) {
            // No match only writes a console line; the command does not throw, so the run
            // continues.
            consoleService.addConsoleLine(ConsoleColor.black, "No matching node, skipped: " + line);
        }
        for (long uniqueId : nodes) {
            execute(scripting, context, uniqueId);
        }
    }

    /**
     * Execute the command on one node.
     */
    protected abstract void execute(T scripting, DefaultScriptContext context, long uniqueId)
        throws InterruptedException;

    protected static String formatNode(long uniqueId) {
        // E.g. unique id 255 gives 000000000000FF.
        return String.format("%014X", uniqueId);
    }

    public List<Integer> getVidPid() {
        return vidPid;
    }

    public boolean isProcessAllNodes() {
        return processAllNodes;
    }

    @Override
    public String toString() {
        return line;
    }
}
