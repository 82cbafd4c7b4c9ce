/*
 * Turns a click on a mapping button into a call of the mapping consumer instead of a model update.
 * ButtonsCellEditorRenderer stops editing when clicked, which calls editingStopped here; that
 * method reads the clicked action, removes the editor and passes the row and the action on. An
 * InvalidMappingException from the consumer is logged and shown in a warning dialog.
 */
package org.calnevan.wizard.nodes.client.view;

import java.util.function.BiConsumer;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.nodes.client.controller.InvalidMappingException;
import org.calnevan.wizard.nodes.client.model.AccessorySortableTreeTableModel;
import org.calnevan.wizard.nodes.client.model.AspectRow;
import org.calnevan.wizard.nodes.client.model.MappingAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tree table of the nodes client. A button of an aspect row hands the row and the button's action to the
 * mapping consumer instead of storing a value; an action with nothing to send is reported.
 */
public class AspectMappingTreeTable extends TreeTable {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(AspectMappingTreeTable.class);

    private final transient BiConsumer<AspectRow, MappingAction> mappingConsumer;

    public AspectMappingTreeTable(AccessorySortableTreeTableModel model,
        BiConsumer<AspectRow, MappingAction> mappingConsumer) {
        super(model);
        this.mappingConsumer = mappingConsumer;
    }

    @Override
    public void editingStopped(ChangeEvent e) {
        // Editors other than the buttons keep the table's default behaviour, which stores the
        // edited value in the model.
        if (!(getCellEditor() instanceof ButtonsCellEditorRenderer)) {
            super.editingStopped(e);
            return;
        }
        // The action and the editing row are read before removeEditor, because removing the editor
        // clears both the cell editor and the editing row.
        MappingAction action = (MappingAction) getCellEditor().getCellEditorValue();
        Row row = ((AccessorySortableTreeTableModel) getModel()).getRowAt(getEditingRow());
        // For button cells nothing is ever written back to the model, so the action column never
        // holds a stored value.
        removeEditor();
        // The action is null when editing ended without a button click, because the editor resets
        // it at each start. Rows that are not aspect rows are ignored.
        if (action != null && row instanceof AspectRow) {
            try {
                mappingConsumer.accept((AspectRow) row, action);
            }
            catch (InvalidMappingException ex) {
                // Only InvalidMappingException is caught here; any other exception from the
                // consumer propagates to the caller of editingStopped.
                LOGGER.warn("The mapping action failed: {}, row: {}", action, row, ex);
                JOptionPane.showMessageDialog(this,
                    Resources.getString(AspectMappingTreeTable.class, "action-failed", ex.getMessage()),
                    Resources.getString(AspectMappingTreeTable.class, "action-failed.title"),
                    JOptionPane.WARNING_MESSAGE);
            }
        }
    }
}
