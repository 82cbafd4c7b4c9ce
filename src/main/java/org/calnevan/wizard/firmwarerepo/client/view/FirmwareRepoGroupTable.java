/*
 * Extends the JIDE group table with its own cell styling: group rows are bold on their own
 * background, other rows alternate two stripe colors, and in column 5 an info icon is painted over
 * empty cells. The style provider is built on the first call to getTableStyleProvider and reused
 * afterwards. The three public static styles are shared by all instances, and each constructor
 * sets their colors again from UIManager.
 */
package org.calnevan.wizard.firmwarerepo.client.view;

import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultGroupRow;
import com.jidesoft.grid.GroupTable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableStyleProvider;
import com.jidesoft.swing.OverlayableIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

public class FirmwareRepoGroupTable extends GroupTable {
    private static final long serialVersionUID = 1L;

    public static final CellStyle style1 = new CellStyle();

    public static final CellStyle style2 = new CellStyle();

    public static final CellStyle styleGroup3 = new CellStyle();

    /**
     * Holds only the overlay painter, which is copied onto the stripe style for column 5.
     */
    private final CellStyle cell_style_overlay = new CellStyle();

    private TableStyleProvider tableStyleProvider;

    public FirmwareRepoGroupTable(final TableModel tableModel) {
        // init delegate GroupTable
        super(tableModel);

        style1.setBackground(UIManager.getColor("tableRowStripe.background"));
        style2.setBackground(UIManager.getColor("tableRowStripe.alternativeBackground"));
        styleGroup3.setFontStyle(Font.BOLD);
        styleGroup3.setBackground(UIManager.getColor("cvNodeNode.background"));
    }

    protected void prepareTableStyleProvider() {
        // Style to paint overlay tooltip icon
        cell_style_overlay.setOverlayCellPainter(new CellPainter() {
            @Override
            public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
                // Paint tooltip only when there is no real value to be displayed
                if (value == null) {
                    // The icon sits one pixel from the cell's left edge and half its width below
                    // the top.
                    final Icon icon = OverlayableIconsFactory.getImageIcon("icons/overlay_info.png");
                    icon.paintIcon(component, g, cellRect.x + 1, cellRect.y + icon.getIconWidth() / 2);
                }
            }
        });

        // alternate the row colors, group rows get their own style
        tableStyleProvider = new RowStripeTableStyleProvider(
            new Color[] { UIManager.getColor("tableRowStripe.background"),
                UIManager.getColor("tableRowStripe.alternativeBackground") }) {
            @Override
            public CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex) {

                // The view index is turned into the index of the actual row before the row object
                // is fetched.
                rowIndex = getActualRowAt(rowIndex);
                Row row = getRowAt(rowIndex);

                if (row instanceof DefaultGroupRow) {
                    return styleGroup3;
                }
                else {
                    // The stripe follows the row's place among its siblings: delta ends as 1 plus
                    // the count of rows from this one back to the first sibling. A first child
                    // gives delta 2 and style1, the second 3 and style2; a null row leaves delta 1
                    // and gets style2.
                    int delta = 1;
                    while (row != null) {
                        row = (Row) row.getPreviousSibling();
                        delta++;
                    }
                    CellStyle style = style2;
                    if (delta % 2 == 0) {
                        style = style1;
                    }

                    // The two stripe styles are shared by every cell, so the painter is cleared
                    // first; otherwise a column 5 painter would stay on cells of other columns.
                    style.setOverlayCellPainter(null);
                    // attach overlay icon to specific column
                    if (columnIndex == 5) {
                        style.setOverlayCellPainter(cell_style_overlay.getOverlayCellPainter());
                    }
                    return style;
                }
            }
        };

    }

    /**
     * Adds 8 pixels to the current height, so each further call makes rows taller again.
     */
    public void adjustRowHeight() {
        // adjust automatically the row height
        this.setRowHeight(this.getRowHeight() + 8);
    }

    @Override
    public TableStyleProvider getTableStyleProvider() {
        if (this.tableStyleProvider == null) {
            prepareTableStyleProvider();
        }
        return this.tableStyleProvider;
    }
}
