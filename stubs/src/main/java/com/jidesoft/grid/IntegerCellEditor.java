// Stand-in for the commercial JIDE Grids IntegerCellEditor: edits an Integer cell in a text field; a value out of
// the range (or no number) is refused and the field is framed red; an empty field gives null.
package com.jidesoft.grid;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class IntegerCellEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 1L;

    private int minInclusive = Integer.MIN_VALUE;

    private int maxInclusive = Integer.MAX_VALUE;

    public IntegerCellEditor() {
        super(new JTextField());
        getComponent().setHorizontalAlignment(SwingConstants.TRAILING);
    }

    @Override
    public JTextField getComponent() {
        return (JTextField) super.getComponent();
    }

    public void setMinInclusive(int minInclusive) {
        this.minInclusive = minInclusive;
    }

    public void setMaxInclusive(int maxInclusive) {
        this.maxInclusive = maxInclusive;
    }

    @Override
    public Object getCellEditorValue() {
        String text = getComponent().getText().trim();
        return text.isEmpty() ? null : Integer.valueOf(text);
    }

    @Override
    public boolean stopCellEditing() {
        try {
            Integer value = (Integer) getCellEditorValue();
            if (value == null || (value >= minInclusive && value <= maxInclusive)) {
                getComponent().setBorder(BorderFactory.createLineBorder(Color.BLACK));
                return super.stopCellEditing();
            }
        }
        catch (NumberFormatException ex) {
            // no number: refused below
        }
        getComponent().setBorder(BorderFactory.createLineBorder(Color.RED));
        return false;
    }
}
