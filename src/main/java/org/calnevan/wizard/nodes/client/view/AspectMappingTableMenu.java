/*
 * Builds context menu items on demand for a given aspect row and routes their clicks to the view's
 * addMapping and deleteMapping. The menu itself starts empty, so a caller has to add the items it
 * wants for each row.
 */
package org.calnevan.wizard.nodes.client.view;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.nodes.client.model.AspectRow;

/**
 * The context menu of an aspect row: add a further mapping row for the aspect or delete the row's mapping.
 */
public class AspectMappingTableMenu extends JPopupMenu {
    private static final long serialVersionUID = 1L;

    private final NodesClientView nodesClientView;

    public AspectMappingTableMenu(NodesClientView nodesClientView) {
        this.nodesClientView = nodesClientView;
    }

    public JMenuItem getAddMappingItem(AspectRow aspectRow) {
        JMenuItem item = new JMenuItem(Resources.getString(AspectMappingTableMenu.class, "addMapping"));
        // The lambda captures the row passed in, so an item acts only on the row it was built for.
        item.addActionListener(evt -> nodesClientView.addMapping(aspectRow));
        return item;
    }

    public JMenuItem getDeleteMappingItem(AspectRow aspectRow) {
        JMenuItem item = new JMenuItem(Resources.getString(AspectMappingTableMenu.class, "deleteMapping"));
        item.addActionListener(evt -> nodesClientView.deleteMapping(aspectRow));
        return item;
    }
}
