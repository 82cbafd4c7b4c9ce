/*
 * Carries one console line: its colour, its text and whether the console should be raised. All
 * three are final and set once. Receivers read them through the getters, and the two-argument
 * constructor defaults showConsole to true.
 */
package org.calnevan.wizard.api.model.event;

import org.calnevan.wizard.api.service.console.ConsoleColor;

/**
 * A line for the console of the main window, published as application event.
 */
public class ConsoleMessageEvent {

    private final ConsoleColor consoleColor;

    private final String message;

    private final boolean showConsole;

    /**
     * @param showConsole {@code true} to bring the console to front
     */
    public ConsoleMessageEvent(ConsoleColor consoleColor, String message, boolean showConsole) {
        this.consoleColor = consoleColor;
        this.message = message;
        this.showConsole = showConsole;
    }

    /**
     * A line that brings the console to front.
     */
    public ConsoleMessageEvent(ConsoleColor consoleColor, String message) {
        // Delegates to the three-argument constructor so that the fields are assigned in one place
        // only.
        this(consoleColor, message, true);
    }

    public ConsoleColor getConsoleColor() {
        return consoleColor;
    }

    public String getMessage() {
        return message;
    }

    public boolean isShowConsole() {
        return showConsole;
    }

    @Override
    public String toString() {
        // Leaves out showConsole; a null colour or message prints as null.
        return "ConsoleMessageEvent[" + consoleColor + ", " + message + "]";
    }
}
