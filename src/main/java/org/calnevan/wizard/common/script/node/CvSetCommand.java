/*
 * Writes each cv=value pair of the line to one node, in line order, and prints each confirmed
 * write in green. A rejected write throws from setCv, so the later pairs for that node are not
 * written and nothing is added to the script errors here.
 */
package org.calnevan.wizard.common.script.node;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.common.script.DefaultScriptContext;

/**
 * {@code cvSet [--V<vid>:P<pid>] [--all] cv=value ...}: writes the CV values.
 */
public class CvSetCommand<T extends NodeScripting> extends AbstractNodeScriptCommand<T> {

    public static final String KEY = "cvSet";

    /**
     * Pairs of CV number and value to write, filled by parseArguments.
     */
    private List<Pair<Integer, Integer>> cvValues;

    public CvSetCommand(final ConsoleService consoleService) {
        super(consoleService);
    }

    @Override
    protected void parseArguments(String arguments) {
        cvValues = parseNumberPairs(arguments);
    }

    @Override
    protected void execute(T scripting, DefaultScriptContext context, long uniqueId) {
        for (Pair<Integer, Integer> cvValue : cvValues) {
            // setCv throws when the node answers another value, so the console line below appears
            // only for confirmed writes.
            scripting.setCv(uniqueId, cvValue.getKey(), cvValue.getValue());
            consoleService.addConsoleLine(ConsoleColor.green,
                String.format("Node %s: CV %d set to %d.", formatNode(uniqueId), cvValue.getKey(), cvValue.getValue()));
        }
    }

    public List<Pair<Integer, Integer>> getCvValues() {
        return cvValues;
    }
}
