package org.calnevan.wizard.client.common.view;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Helpers for the buttons of the views.
 */
public final class ButtonUtils {

    private ButtonUtils() {
    }

    /**
     * @param imageName
     *            the file of the icon in {@code /icons<sizeDir>/}
     * @param altText
     *            the text of the button when the icon is missing
     * @return a tool bar button with the icon, or with the text if there is no such icon
     */
    public static JButton makeNavigationButton(String imageName, String sizeDir, String actionCommand,
        String toolTipText, String altText) {
        JButton button = new JButton();
        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);
        URL imageUrl = ButtonUtils.class.getResource("/icons" + sizeDir + "/" + imageName);
        if (imageUrl != null) {
            button.setIcon(new ImageIcon(imageUrl, altText));
        }
        else {
            button.setText(altText);
        }
        return button;
    }
}
