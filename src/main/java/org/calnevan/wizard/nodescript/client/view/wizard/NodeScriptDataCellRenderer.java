/*
 * Table cell renderer that draws a node script as HTML: its application text in bold, with its
 * instruction on a second line when that text differs.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.calnevan.wizard.nodescript.client.model.NodeScriptData;

/**
 * Draws a node script as its application text in bold with its instruction below.
 */
public class NodeScriptDataCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
        Object text = value;
        if (value instanceof NodeScriptData) {
            NodeScriptData data = (NodeScriptData) value;
            // The instruction is left out when it is null or equal to the application text, so
            // identical texts are not shown twice.
            text = "<html><b>" + data.getApplication() + "</b>"
                + (data.getInstruction() != null && !data.getInstruction().equals(data.getApplication())
                    ? "<br>" + data.getInstruction() : "")
                + "</html>";
        }
        super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        // TOP keeps the text at the top of rows that are taller than its lines.
        setVerticalAlignment(TOP);
        // The renderer returns itself, as DefaultTableCellRenderer does, so one component draws
        // every cell.
        return this;
    }
}
