/*
 * A single method that writes one coloured line.
 */
package org.calnevan.wizard.api.service.console;

/**
 * Writes lines to a console the user can see.
 */
public interface ConsoleService {

    void addConsoleLine(ConsoleColor consoleColor, String line);
}
