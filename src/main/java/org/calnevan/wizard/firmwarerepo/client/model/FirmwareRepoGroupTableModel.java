/*
 * Wraps a plain table model for JIDE grouping and gives its header cells a style: the first column
 * shows the look-and-feel tree icon for collapsed or expanded, chosen from one flag that callers
 * set with setCollapsed. Other columns get no header style.
 */
package org.calnevan.wizard.firmwarerepo.client.model;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultGroupTableModel;
import com.jidesoft.grid.HeaderStyleModel;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

public class FirmwareRepoGroupTableModel extends DefaultGroupTableModel implements HeaderStyleModel {
    private static final long serialVersionUID = 1L;

    /**
     * Both icon styles are static, so every instance shares them, and each constructor call sets
     * their alignment and icon again from the current UIManager values.
     */
    private static CellStyle ICON_COLLAPSED_STYLE = new CellStyle();

    private static CellStyle ICON_EXPANDED_STYLE = new CellStyle();

    private boolean collapsed;

    public FirmwareRepoGroupTableModel(final TableModel tableModel) {
        super(tableModel);

        ICON_COLLAPSED_STYLE.setHorizontalAlignment(SwingConstants.LEADING);
        ICON_COLLAPSED_STYLE.setIcon(UIManager.getIcon("Tree.collapsedIcon"));

        ICON_EXPANDED_STYLE.setHorizontalAlignment(SwingConstants.LEADING);
        ICON_EXPANDED_STYLE.setIcon(UIManager.getIcon("Tree.expandedIcon"));
    }

    @Override
    public CellStyle getHeaderStyleAt(final int rowIndex, final int columnIndex) {
        if (columnIndex == 0) {
            if (this.collapsed) {
                return ICON_COLLAPSED_STYLE;
            }
            else {
                return ICON_EXPANDED_STYLE;
            }
        }
        // Null leaves the header of every other column with its default look.
        return null;
    }

    @Override
    public boolean isHeaderStyleOn() {
        return true;
    }

    /**
     * @return the collapsed
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * @param collapsed
     *            the collapsed to set
     */
    public void setCollapsed(final boolean collapsed) {
        this.collapsed = collapsed;
    }

}
