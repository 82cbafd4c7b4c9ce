/*
 * Adapts a selection list of node scripts to a table model whose cells hold the script objects
 * themselves.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.list.SelectionInList;

import org.calnevan.wizard.nodescript.client.model.NodeScriptData;

/**
 * The node scripts of a selection list as a table of one column: the script itself (drawn by
 * {@link NodeScriptDataCellRenderer}).
 */
public class NodeScriptDataTableAdapter extends AbstractTableAdapter<NodeScriptData> {
    private static final long serialVersionUID = 1L;

    public NodeScriptDataTableAdapter(SelectionInList<NodeScriptData> selectionInList, String[] columnNames) {
        super(selectionInList, columnNames);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The whole row object is returned for every column, so NodeScriptDataCellRenderer
        // receives the NodeScriptData itself rather than a text.
        return getRow(rowIndex);
    }
}
