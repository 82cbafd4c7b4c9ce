// Stand-in for the commercial JIDE Grids TreeTable, on a plain JTable over a TreeTableModel: the first column
// shows the tree (indent and expand handle, a click on the handle expands or collapses the row); the model's
// styles (StyleModel, HeaderStyleModel), spans of the first column (SpanModel) and renderers by editor context
// (ContextSensitiveTableModel, CellRendererManager) are applied.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class TreeTable extends JTable {
    private static final long serialVersionUID = 1L;

    private static final int INDENT = 16;

    public TreeTable(TableModel model) {
        super(model);

        TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
        getTableHeader().setDefaultRenderer((table, value, selected, focused, row, column) -> {
            Component component =
                headerRenderer.getTableCellRendererComponent(table, value, selected, focused, row, column);
            if (getModel() instanceof HeaderStyleModel && ((HeaderStyleModel) getModel()).isHeaderStyleOn()
                && component instanceof JLabel) {
                CellStyle style = ((HeaderStyleModel) getModel()).getHeaderStyleAt(0, convertColumnIndexToModel(column));
                JLabel label = (JLabel) component;
                label.setIcon(style != null ? style.getIcon() : null);
                label.setHorizontalAlignment(style != null && style.getHorizontalAlignment() != -1
                    ? style.getHorizontalAlignment() : SwingConstants.CENTER);
                if (style != null && style.getText() != null) {
                    label.setText(style.getText());
                }
            }
            return component;
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                if (row < 0 || columnAtPoint(e.getPoint()) != 0) {
                    return;
                }
                DefaultExpandableRow expandableRow = getExpandableRowAt(row);
                int x = e.getX() - getCellRect(row, 0, false).x;
                if (expandableRow != null && expandableRow.hasChildren()
                    && x >= expandableRow.getLevel() * INDENT && x < (expandableRow.getLevel() + 1) * INDENT) {
                    expandableRow.setExpanded(!expandableRow.isExpanded());
                }
            }
        });
    }

    public void expandAll() {
        setAllExpanded(true);
    }

    public void collapseAll() {
        setAllExpanded(false);
    }

    private void setAllExpanded(boolean expanded) {
        if (getModel() instanceof TreeTableModel) {
            for (Row row : ((TreeTableModel<?>) getModel()).getRows().toArray(new Row[0])) {
                if (row instanceof DefaultExpandableRow && ((DefaultExpandableRow) row).hasChildren()) {
                    setRowExpanded((DefaultExpandableRow) row, expanded);
                }
            }
        }
    }

    private void setRowExpanded(DefaultExpandableRow row, boolean expanded) {
        for (Row child : row.getChildren()) {
            if (child instanceof DefaultExpandableRow && ((DefaultExpandableRow) child).hasChildren()) {
                setRowExpanded((DefaultExpandableRow) child, expanded);
            }
        }
        if (row.isExpanded() != expanded) {
            row.setExpanded(expanded);
        }
    }

    private DefaultExpandableRow getExpandableRowAt(int row) {
        if (getModel() instanceof TreeTableModel) {
            Row rowAt = ((TreeTableModel<?>) getModel()).getRowAt(row);
            return rowAt instanceof DefaultExpandableRow ? (DefaultExpandableRow) rowAt : null;
        }
        return null;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (getModel() instanceof ContextSensitiveTableModel) {
            ContextSensitiveTableModel model = (ContextSensitiveTableModel) getModel();
            int modelColumn = convertColumnIndexToModel(column);
            Class<?> cellClass = model.getCellClassAt(row, modelColumn);
            TableCellRenderer renderer =
                CellRendererManager.getRenderer(cellClass, model.getEditorContextAt(row, modelColumn));
            return renderer != null ? renderer : getDefaultRenderer(cellClass);
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        if (getModel() instanceof StyleModel && ((StyleModel) getModel()).isCellStyleOn()
            && !isCellSelected(row, column)) {
            CellStyle style = ((StyleModel) getModel()).getCellStyleAt(row, convertColumnIndexToModel(column));
            if (style != null) {
                component.setForeground(style.getForeground() != null ? style.getForeground() : getForeground());
                component.setBackground(style.getBackground() != null ? style.getBackground() : getBackground());
                if (style.getFontStyle() != -1) {
                    component.setFont(component.getFont().deriveFont(style.getFontStyle()));
                }
            }
        }
        DefaultExpandableRow expandableRow = getExpandableRowAt(row);
        if (column == 0 && expandableRow != null && component instanceof JComponent) {
            JComponent jComponent = (JComponent) component;
            jComponent.setBorder(new TreeHandleBorder(expandableRow, jComponent.getBorder()));
        }
        return component;
    }

    /**
     * Paints the first cell of a row whose span covers several columns over their width.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!(getModel() instanceof SpanModel) || !((SpanModel) getModel()).isCellSpanOn() || getColumnCount() == 0) {
            return;
        }
        Rectangle clip = g.getClipBounds();
        int firstRow = Math.max(0, rowAtPoint(clip.getLocation()));
        int lastRow = rowAtPoint(new Point(clip.x, clip.y + clip.height - 1));
        for (int row = firstRow; row <= (lastRow < 0 ? getRowCount() - 1 : lastRow); row++) {
            CellSpan span = ((SpanModel) getModel()).getCellSpanAt(row, convertColumnIndexToModel(0));
            if (span != null && span.getColumnSpan() > 1) {
                int lastColumn = Math.min(span.getColumnSpan(), getColumnCount()) - 1;
                Rectangle spanRect = getCellRect(row, 0, false).union(getCellRect(row, lastColumn, false));
                Component component = prepareRenderer(getCellRenderer(row, 0), row, 0);
                g.setColor(component.getBackground());
                g.fillRect(spanRect.x, spanRect.y, spanRect.width, spanRect.height);
                SwingUtilities.paintComponent(g, component, this, spanRect);
            }
        }
    }

    /**
     * Indents the first cell by the level of its row and paints the expand handle of rows with children.
     */
    private static final class TreeHandleBorder implements Border {

        private final DefaultExpandableRow row;

        private final Border border;

        TreeHandleBorder(DefaultExpandableRow row, Border border) {
            this.row = row;
            this.border = border;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (border != null) {
                border.paintBorder(c, g, x, y, width, height);
            }
            if (row.hasChildren()) {
                Icon icon = UIManager.getIcon(row.isExpanded() ? "Tree.expandedIcon" : "Tree.collapsedIcon");
                if (icon != null) {
                    icon.paintIcon(c, g, x + row.getLevel() * INDENT + (INDENT - icon.getIconWidth()) / 2,
                        y + (height - icon.getIconHeight()) / 2);
                }
            }
        }

        @Override
        public Insets getBorderInsets(Component c) {
            Insets insets = border != null ? border.getBorderInsets(c) : new Insets(0, 0, 0, 0);
            return new Insets(insets.top, insets.left + (row.getLevel() + 1) * INDENT, insets.bottom, insets.right);
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }
    }
}
