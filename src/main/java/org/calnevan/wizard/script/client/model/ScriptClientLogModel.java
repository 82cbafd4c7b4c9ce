/*
 * Collects console lines in a list guarded by its own lock and tells registered listeners about
 * each addition and each clear through property change events. Writers may call from any thread:
 * each line's index is taken under the lock, and the events carrying it are fired later on the
 * event dispatch thread.
 */
package org.calnevan.wizard.script.client.model;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.console.ConsoleService;

/**
 * The lines of the script client console. A new line is signalled as indexed change of {@code consoleContent}, the
 * number of lines as {@code consoleContentSize} (0 when cleared). The changes are signalled on the event dispatch
 * thread.
 */
public class ScriptClientLogModel implements ConsoleService {

    public static final String PROPERTY_CONSOLE_CONTENT = "consoleContent";

    public static final String PROPERTY_CONSOLE_CONTENT_SIZE = "consoleContentSize";

    /**
     * Listeners are registered by property name, so a listener gets only the events for the name
     * it was added with.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private final List<ConsoleLine> consoleContent = new ArrayList<>();

    @Override
    public void addConsoleLine(ConsoleColor consoleColor, String message) {
        final ConsoleLine line = new ConsoleLine(consoleColor.getColor(), message);
        final int index;
        // Adding the line and reading its index under one lock keeps each index equal to the
        // line's position, even with concurrent writers.
        synchronized (consoleContent) {
            consoleContent.add(line);
            index = consoleContent.size() - 1;
        }
        SwingUtilities.invokeLater(() -> {
            pcs.fireIndexedPropertyChange(PROPERTY_CONSOLE_CONTENT, index, null, line);
            // The size moves from the index to index + 1, so for the first line it goes from 0 to
            // 1.
            pcs.firePropertyChange(PROPERTY_CONSOLE_CONTENT_SIZE, index, index + 1);
        });
    }

    public void clear() {
        synchronized (consoleContent) {
            consoleContent.clear();
        }
        // The null old value makes the event fire even when the list was already empty, since an
        // unknown old value always counts as a change.
        SwingUtilities.invokeLater(() -> pcs.firePropertyChange(PROPERTY_CONSOLE_CONTENT_SIZE, null, 0));
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * A line of the console.
     */
    public static class ConsoleLine {

        /**
         * Resolved from the ConsoleColor when the line is added; both fields are fixed at
         * construction.
         */
        private final Color color;

        private final String message;

        public ConsoleLine(Color color, String message) {
            this.color = color;
            this.message = message;
        }

        public Color getColor() {
            return color;
        }

        public String getMessage() {
            return message;
        }
    }
}
