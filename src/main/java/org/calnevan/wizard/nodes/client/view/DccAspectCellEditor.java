/*
 * Shows a combo box of the given aspect names and maps between an aspect number and the position
 * of its name. An Integer cell value selects the name at that index, and the editor's value is the
 * selected index, or null when nothing is selected.
 */
package org.calnevan.wizard.nodes.client.view;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

import com.jidesoft.grid.EditorContext;

/**
 * Edits a DCC aspect cell: a choice of the DCC aspect names, the value is the number of the chosen one.
 */
public class DccAspectCellEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 1L;

    /**
     * Uses the same context name, "DccAspect", as DccAspectConverter.CONTEXT.
     */
    public static final EditorContext CONTEXT = new EditorContext("DccAspect");

    public DccAspectCellEditor(String[] dccAspectNames) {
        super(new JComboBox<>(dccAspectNames));
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        JComboBox<?> comboBox = (JComboBox<?>) getComponent();
        // With three names, value 1 selects the second name, while value 5 or a non-Integer value
        // such as a String selects nothing (index -1).
        comboBox.setSelectedIndex(value instanceof Integer && (Integer) value < comboBox.getItemCount() ? (Integer) value : -1);
        return comboBox;
    }

    @Override
    public Object getCellEditorValue() {
        // getSelectedIndex is -1 when nothing is selected; that is returned as null so that no
        // number is stored.
        int aspect = ((JComboBox<?>) getComponent()).getSelectedIndex();
        return aspect < 0 ? null : aspect;
    }
}
