// Stand-in for the commercial JIDE Grids TablePopupMenuInstaller: shows the context menu of a table on the popup
// trigger; subclasses make the menu and fit its items to the clicked cell. An empty menu is not shown.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class TablePopupMenuInstaller {

    public TablePopupMenuInstaller(JTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(table, e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(table, e);
            }
        });
    }

    protected JPopupMenu createPopupMenu() {
        return new JPopupMenu();
    }

    /**
     * @param clickingRow
     *            the view row of the click, -1 outside the rows
     */
    protected void customizeMenuItems(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn) {
    }

    private void showPopup(JTable table, MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        JPopupMenu popup = createPopupMenu();
        customizeMenuItems(table, popup, table.rowAtPoint(e.getPoint()), table.columnAtPoint(e.getPoint()));
        if (popup.getComponentCount() > 0) {
            popup.show(table, e.getX(), e.getY());
        }
    }
}
