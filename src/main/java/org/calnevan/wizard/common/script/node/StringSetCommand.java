/*
 * Parses a namespace, an index and a text from the line, then writes that string to one node and
 * reports it in green. Everything after --value= is the text, so inner spaces are kept. Whitespace
 * around the text is trimmed and one pair of enclosing double quotes is removed.
 */
package org.calnevan.wizard.common.script.node;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.common.script.DefaultScriptContext;

/**
 * {@code stringSet [--V<vid>:P<pid>] [--all] --namespace=n --index=i --value=text}: writes the string. The value
 * is the rest of the line, without enclosing quotes.
 */
public class StringSetCommand<T extends NodeScripting> extends AbstractNodeScriptCommand<T> {

    public static final String KEY = "stringSet";

    /**
     * The options must come in exactly this order, separated by whitespace; the value group runs
     * to the end of the line.
     */
    private static final Pattern ARGUMENTS = Pattern.compile("--namespace=(\\d+)\\s+--index=(\\d+)\\s+--value=(.*)");

    private int namespace;

    private int index;

    private String value;

    public StringSetCommand(final ConsoleService consoleService) {
        super(consoleService);
    }

    @Override
    protected void parseArguments(String arguments) {
        Matcher matcher = ARGUMENTS.matcher(arguments);
        // matches() requires the whole argument string to fit, so reordered or extra options are
        // rejected with IllegalArgumentException.
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Expected --namespace=n --index=i --value=text: " + arguments);
        }
        namespace = Integer.parseInt(matcher.group(1));
        index = Integer.parseInt(matcher.group(2));
        // For example, --value= "my node" gives the text my node; unwrap strips quotes only when
        // they stand at both ends.
        value = StringUtils.unwrap(matcher.group(3).trim(), '"');
    }

    @Override
    protected void execute(T scripting, DefaultScriptContext context, long uniqueId) {
        // setString throws if the node stores a different string, so the console line follows only
        // a confirmed write.
        scripting.setString(uniqueId, namespace, index, value);
        consoleService.addConsoleLine(ConsoleColor.green, String.format("Node %s: string %d/%d set to \"%s\".",
            formatNode(uniqueId), namespace, index, value));
    }

    public int getNamespace() {
        return namespace;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }
}
