/*
 * Overlays validation feedback on a form. The content lies in the default layer and fills the
 * whole pane, and icon labels go into the palette layer above it. Whenever the result model
 * reports a new result and whenever the pane is laid out, updateFeedback removes the old icons. It
 * then walks the visible components below the content and places an icon at the lower left corner
 * of each one whose associated result has messages. The icons are rebuilt from scratch each time,
 * never moved.
 */
package org.calnevan.wizard.client.common.view.validation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;
import com.jgoodies.validation.view.ValidationResultViewFactory;

/**
 * Shows the content and, beside every component whose message keys have a message in the current validation result,
 * a small severity icon with the messages as tool tip.
 */
public class IconFeedbackPanel extends JLayeredPane {
    private static final long serialVersionUID = 1L;

    private final transient ValidationResultModel validationResultModel;

    private final JComponent content;

    public IconFeedbackPanel(ValidationResultModel validationResultModel, JComponent content) {
        this.validationResultModel = validationResultModel;
        this.content = content;
        // DEFAULT_LAYER lies below PALETTE_LAYER, so the icons paint over the content.
        add(content, DEFAULT_LAYER);
        validationResultModel.addPropertyChangeListener(ValidationResultModel.PROPERTY_RESULT,
            evt -> updateFeedback());
    }

    @Override
    public Dimension getPreferredSize() {
        // The size is that of the content alone; icons that stick out over its edges are not
        // counted.
        return content.getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        return content.getMinimumSize();
    }

    @Override
    public void doLayout() {
        // JLayeredPane has no layout manager, so the content is sized by hand to cover the pane.
        // validate lays out its children first, so their positions are current before the icons
        // are placed from them.
        content.setBounds(0, 0, getWidth(), getHeight());
        content.validate();
        updateFeedback();
    }

    private void updateFeedback() {
        // Clearing the palette layer first keeps icons from piling up across updates.
        for (Component icon : getComponentsInLayer(PALETTE_LAYER)) {
            remove(icon);
        }
        addFeedback(content, validationResultModel.getResult().keyMap());
        repaint();
    }

    private void addFeedback(Container container, Map<Object, ValidationResult> keyMap) {
        for (Component child : container.getComponents()) {
            // Invisible components are skipped together with their children, so hidden fields get
            // no icons.
            if (!(child instanceof JComponent) || !child.isVisible()) {
                continue;
            }
            JComponent component = (JComponent) child;
            ValidationResult result = ValidationComponentUtils.getAssociatedResult(component, keyMap);
            if (result != null && result.hasMessages()) {
                Icon icon = ValidationResultViewFactory.getSmallIcon(result.getSeverity());
                JLabel label = new JLabel(icon);
                label.setToolTipText(result.getMessagesText());
                // Converting to this pane's coordinates places nested components correctly however
                // deep they sit in the tree.
                Point location = SwingUtilities.convertPoint(container, component.getX(), component.getY(), this);
                // The icon is centred on the component's lower left corner and raised by 2 pixels:
                // for a field at (100, 40) with height 20 and an 8x8 icon, the label gets the
                // bounds (96, 54, 8, 8).
                label.setBounds(location.x - icon.getIconWidth() / 2,
                    location.y + component.getHeight() - icon.getIconHeight() / 2 - 2, icon.getIconWidth(),
                    icon.getIconHeight());
                add(label, PALETTE_LAYER);
            }
            // Recursion also continues into components that got an icon, so a panel and its fields
            // can each show one.
            addFeedback(component, keyMap);
        }
    }
}
