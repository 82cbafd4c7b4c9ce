/*
 * Shows one line of status text at the bottom of the window and logs every message it is given;
 * each new message replaces the previous one.
 */
package org.calnevan.wizard.common.view.statusbar;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The status bar at the bottom of the main window: shows the last message it was given.
 */
@Component
public class StatusBar extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(StatusBar.class);

    /**
     * Starts as a single space rather than empty text, so the label keeps the height of one line
     * of text before any message arrives.
     */
    private final JLabel statusText = new JLabel(" ");

    public StatusBar() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        add(statusText, BorderLayout.CENTER);
    }

    /**
     * Shows the text; may be called from any thread.
     */
    public void setStatusText(String text) {
        // Logging happens at once on the calling thread, while the label change is queued to the
        // Swing event thread.
        LOGGER.info("Status: {}", text);
        // Because the update is queued with invokeLater, several quick calls are applied in the
        // order they were made, and the last one stays visible.
        SwingUtilities.invokeLater(() -> statusText.setText(text));
    }
}
