/*
 * Renders a FirmwareStatusType in a list or combo box by swapping the enum for the localized text
 * found under its constant name in this class's resources; any other value, null included, reaches
 * the default renderer unchanged.
 */
package org.calnevan.wizard.firmwarerepo.client.preferences;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.calnevan.api.json.types.firmware.FirmwareVersionType.FirmwareStatusType;
import org.calnevan.wizard.api.locale.Resources;

/**
 * Shows a firmware status level by its text.
 */
public class FirmwareStatusCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
        Object text =
            value instanceof FirmwareStatusType
                ? Resources.getString(FirmwareStatusCellRenderer.class, ((FirmwareStatusType) value).name()) : value;
        // Delegating with the swapped value keeps the default selection and focus colors.
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
