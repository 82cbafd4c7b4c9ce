/*
 * One panel with one button per MappingAction serves as both the renderer and the editor for every
 * cell. A click stores the button's action and calls stopCellEditing. That notifies the table,
 * which then reads the action from getCellEditorValue. The action is cleared each time an editor
 * is requested, so a later read only sees a click made during the current edit.
 */
package org.calnevan.wizard.nodes.client.view;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.nodes.client.model.MappingAction;

/**
 * The read, create and delete buttons of an aspect row. As editor, a click on a button stops the editing with the
 * button's action as value.
 */
public class ButtonsCellEditorRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
    private static final long serialVersionUID = 1L;

    /**
     * GridLayout(1, 0) puts all buttons in one row with equal widths, however many actions there
     * are.
     */
    private final JPanel panel = new JPanel(new GridLayout(1, 0));

    /**
     * Shared state between a click and the following getCellEditorValue call; it is null until a
     * button is clicked.
     */
    private MappingAction action;

    public ButtonsCellEditorRenderer() {
        for (MappingAction mappingAction : MappingAction.values()) {
            JButton button =
                new JButton(Resources.getString(ButtonsCellEditorRenderer.class, mappingAction.name() + ".text"));
            button.setToolTipText(Resources.getString(ButtonsCellEditorRenderer.class, mappingAction.name()));
            // Zero insets leave the whole button width for its short text in a narrow cell.
            button.setMargin(new Insets(0, 0, 0, 0));
            button.addActionListener(evt -> {
                // Set before stopCellEditing, because the listeners that stopCellEditing notifies
                // read the value during that call.
                action = mappingAction;
                stopCellEditing();
            });
            panel.add(button);
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
        // The cell value is ignored; only the background follows the selection state, so every row
        // shows the same buttons.
        panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The reset makes an edit stopped without a click, for example by the table itself, report
        // null, which the table then ignores.
        action = null;
        return getTableCellRendererComponent(table, value, true, true, row, column);
    }

    /**
     * @return the action of the clicked button, or {@code null}
     */
    @Override
    public Object getCellEditorValue() {
        return action;
    }
}
