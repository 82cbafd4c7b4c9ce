/*
 * Reads each CV named on the script line from one node, given by its unique id, and compares it
 * with the expected value, reporting every outcome on the console. A mismatch is printed in red
 * and added to the script context as an error, and the loop goes on with the remaining CVs. A CV
 * that has no value makes getCv throw instead.
 */
package org.calnevan.wizard.common.script.node;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.common.script.DefaultScriptContext;

/**
 * {@code cvGetAssertEquals [--V<vid>:P<pid>] [--all] cv=value ...}: reads the CVs and checks their values.
 */
public class CvGetAssertEqualsCommand<T extends NodeScripting> extends AbstractNodeScriptCommand<T> {

    public static final String KEY = "cvGetAssertEquals";

    /**
     * Pairs of CV number and expected value in line order, set by parseArguments before execute
     * runs.
     */
    private List<Pair<Integer, Integer>> cvValues;

    public CvGetAssertEqualsCommand(final ConsoleService consoleService) {
        super(consoleService);
    }

    @Override
    protected void parseArguments(String arguments) {
        cvValues = parseNumberPairs(arguments);
    }

    @Override
    protected void execute(T scripting, DefaultScriptContext context, long uniqueId) {
        for (Pair<Integer, Integer> cvValue : cvValues) {
            // getCv throws when the node has no value for the CV, which ends the command instead
            // of recording a mismatch.
            int value = scripting.getCv(uniqueId, cvValue.getKey());
            // The expected Integer is unboxed, so the values are compared as numbers.
            if (value == cvValue.getValue()) {
                consoleService.addConsoleLine(ConsoleColor.green,
                    String.format("Node %s: CV %d is %d as expected.", formatNode(uniqueId), cvValue.getKey(), value));
            }
            else {
                String error = String.format("Node %s: CV %d is %d, expected %d.", formatNode(uniqueId),
                    cvValue.getKey(), value, cvValue.getValue());
                consoleService.addConsoleLine(ConsoleColor.red, error);
                context.addScriptError(error);
            }
        }
    }

    public List<Pair<Integer, Integer>> getCvValues() {
        return cvValues;
    }
}
