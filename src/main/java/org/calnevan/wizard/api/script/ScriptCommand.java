package org.calnevan.wizard.api.script;

import org.calnevan.wizard.common.script.DefaultScriptContext;

/**
 * One line of a script: parsed once, executed on each run.
 *
 * @param <T>
 *            the scripting target the command needs
 */
public interface ScriptCommand<T extends Scripting> {

    /**
     * Parse the script line.
     *
     * @throws IllegalArgumentException
     *             or {@link java.util.NoSuchElementException} if the line is not valid
     */
    void parse(String line);

    /**
     * Execute the command. A failed check is added to the script errors of the context; an exception aborts the
     * script.
     */
    void execute(T scripting, DefaultScriptContext context) throws InterruptedException;
}
