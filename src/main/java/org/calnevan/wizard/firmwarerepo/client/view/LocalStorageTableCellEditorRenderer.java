/*
 * Renders the local storage cell of a firmware row. If the cell holds a LocalDateTime, it shows
 * the formatted storage time. Otherwise, when the table's model is a tree table model and the row
 * is a FirmwareTreeNode, it shows an update note if the firmware has both an update available and
 * a local link. The default renderer runs first, so colors, border and plain text are already set
 * and the branches only replace the text.
 */
package org.calnevan.wizard.firmwarerepo.client.view;

import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;

import java.awt.Component;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.firmwarerepo.client.model.FirmwareModel;
import org.calnevan.wizard.firmwarerepo.client.view.tree.FirmwareTreeNode;

/**
 * Shows when a firmware was stored in the local repository, or "update available" for a stored firmware whose
 * remote sha1 differs from the local one.
 */
public class LocalStorageTableCellEditorRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    public static final EditorContext CONTEXT = new EditorContext("LocalStorageTableCellEditorRenderer");

    private static final DateTimeFormatter DATE_TIME_FORMATTER =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof LocalDateTime) {
            setText(DATE_TIME_FORMATTER.format((LocalDateTime) value));
        }
        else if (table.getModel() instanceof TreeTableModel) {
            Row rowAt = ((TreeTableModel<?>) table.getModel()).getRowAt(row);
            if (rowAt instanceof FirmwareTreeNode) {
                FirmwareModel firmwareModel = ((FirmwareTreeNode) rowAt).getFirmwareModel();
                // Both conditions are needed: a firmware never stored locally shows no note even
                // with an update, and a row without an update keeps the default text.
                if (firmwareModel.isUpdateAvailable() && firmwareModel.getLocalLink() != null) {
                    setText(Resources.getString(LocalStorageTableCellEditorRenderer.class, "updateAvailable"));
                }
            }
        }
        return this;
    }
}
