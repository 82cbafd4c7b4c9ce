package org.calnevan.wizard.client.common.component;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A text pane that appends text in colours.
 */
public class ColorPane extends JTextPane {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ColorPane.class);

    public void append(Color color, String text) {
        AttributeSet attributes =
            StyleContext.getDefaultStyleContext().addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);
        Document document = getDocument();
        try {
            document.insertString(document.getLength(), text, attributes);
        }
        catch (BadLocationException ex) {
            LOGGER.warn("Append text failed.", ex);
        }
    }

    public void clear() {
        setText("");
    }
}
