/*
 * A dockable wrapper around a read-only colored text pane inside a scroll pane; each appended line
 * gets a local time stamp and is drawn in the color of its ConsoleColor.
 */
package org.calnevan.wizard.mvc.console.view;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JScrollPane;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.client.common.component.ColorPane;
import org.calnevan.wizard.client.common.view.DockKeys;

/**
 * The console of the main window.
 */
public class ConsoleView implements Dockable {

    private final ColorPane coloredTextPane = new ColorPane();

    private final JScrollPane contentPanel = new JScrollPane(coloredTextPane);

    /**
     * Hours in 24-hour form down to milliseconds, for example 14:05:09.123.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public ConsoleView() {
        // Sets the title on the shared DockKey constant, so every ConsoleView instance renames the
        // same key.
        DockKeys.DOCKKEY_CONSOLE_VIEW.setName(Resources.getString(ConsoleView.class, "title"));
        coloredTextPane.setEditable(false);
    }

    public void addConsoleLine(ConsoleColor consoleColor, String line) {
        // For example, a line "Connected" at nine o'clock shows as "09:00:00.000 - Connected", and
        // the trailing newline starts a new row for the next call.
        coloredTextPane.append(consoleColor.getColor(), dateFormat.format(new Date()) + " - " + line + "\n");
    }

    @Override
    public DockKey getDockKey() {
        return DockKeys.DOCKKEY_CONSOLE_VIEW;
    }

    @Override
    public Component getComponent() {
        return contentPanel;
    }
}
