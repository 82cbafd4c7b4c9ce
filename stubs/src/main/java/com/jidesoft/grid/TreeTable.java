// Stand-in for the commercial JIDE Grids TreeTable, on a plain JTable over a TreeTableModel, also under a
// SortableTreeTableModel (a click on a header sorts by the column when the table is sortable): the first column
// shows the tree (indent and expand handle, a click on the handle expands or collapses the row); the model's
// styles (StyleModel, HeaderStyleModel), spans of the first column (SpanModel), renderers and editors by editor
// context (ContextSensitiveTableModel, CellRendererManager, CellEditorManager) and converters by converter context
// (ObjectConverterManager) are applied.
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;

public class TreeTable extends JTable {
    private static final long serialVersionUID = 1L;

    private static final int INDENT = 16;

    private boolean sortable;

    private boolean rowHeightAdjusted;

    public TreeTable(TableModel model) {
        super(model);

        TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
        getTableHeader().setDefaultRenderer((table, value, selected, focused, row, column) -> {
            Component component =
                headerRenderer.getTableCellRendererComponent(table, value, selected, focused, row, column);
            if (getModel() instanceof HeaderStyleModel && ((HeaderStyleModel) getModel()).isHeaderStyleOn()
                && component instanceof JLabel) {
                // The header takes only the icon, alignment and text of its style here; the
                // style's colours and font style are not applied, which JIDE's styled header does
                // apply.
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

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    /**
     * A click on a column of the header sorts by it when the table is sortable and its model a
     * SortableTreeTableModel; a click another listener consumed is left alone.
     */
    @Override
    public void setTableHeader(JTableHeader tableHeader) {
        super.setTableHeader(tableHeader);
        if (tableHeader != null) {
            // No arrow marks the sorted column in the header here, unlike JIDE's sortable tree
            // table header.
            tableHeader.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int column = tableHeader.columnAtPoint(e.getPoint());
                    if (!e.isConsumed() && sortable && column >= 0 && getModel() instanceof SortableTreeTableModel) {
                        ((SortableTreeTableModel) getModel()).sortColumn(convertColumnIndexToModel(column));
                    }
                }
            });
        }
    }

    /**
     * Fits the row height to the highest cell, now and whenever the rows change.
     */
    public void adjustRowHeight() {
        if (!rowHeightAdjusted) {
            rowHeightAdjusted = true;
            getModel().addTableModelListener(e -> SwingUtilities.invokeLater(this::adjustRowHeight));
        }
        int height = getRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            for (int column = 0; column < getColumnCount(); column++) {
                height = Math.max(height, prepareRenderer(getCellRenderer(row, column), row, column)
                    .getPreferredSize().height);
            }
        }
        if (height != getRowHeight()) {
            setRowHeight(height);
        }
    }

    public void scrollRowToVisible(int row) {
        scrollRectToVisible(getCellRect(row, 0, true));
    }

    public void expandAll() {
        setAllExpanded(true);
    }

    public void collapseAll() {
        setAllExpanded(false);
    }

    private void setAllExpanded(boolean expanded) {
        if (getTreeTableModel() != null) {
            for (Row row : getTreeTableModel().getRows().toArray(new Row[0])) {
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

    /**
     * @return the tree table model of the table, under its wrappers, or null
     */
    private TreeTableModel<?> getTreeTableModel() {
        return (TreeTableModel<?>) TableModelWrapperUtils.getActualTableModel(getModel(), TreeTableModel.class);
    }

    /**
     * @return the first model of the class, the table's model or one under its wrappers, or null
     */
    private <T> T getActualModel(Class<T> modelClass) {
        return modelClass.cast(TableModelWrapperUtils.getActualTableModel(getModel(), modelClass));
    }

    private int getActualRow(int row) {
        return TableModelWrapperUtils.getActualRowAt(getModel(), row);
    }

    private DefaultExpandableRow getExpandableRowAt(int row) {
        if (getTreeTableModel() != null) {
            Row rowAt = getTreeTableModel().getRowAt(getActualRow(row));
            return rowAt instanceof DefaultExpandableRow ? (DefaultExpandableRow) rowAt : null;
        }
        return null;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        ContextSensitiveTableModel model = getActualModel(ContextSensitiveTableModel.class);
        if (model != null) {
            int modelColumn = convertColumnIndexToModel(column);
            int actualRow = getActualRow(row);
            Class<?> cellClass = model.getCellClassAt(actualRow, modelColumn);
            TableCellRenderer renderer =
                CellRendererManager.getRenderer(cellClass, model.getEditorContextAt(actualRow, modelColumn));
            ConverterContext converterContext = model.getConverterContextAt(actualRow, modelColumn);
            if (renderer == null && converterContext != null) {
                renderer = createConverterRenderer(ObjectConverterManager.getConverter(cellClass, converterContext),
                    converterContext);
            }
            return renderer != null ? renderer : getDefaultRenderer(cellClass);
        }
        return super.getCellRenderer(row, column);
    }

    /**
     * @return a renderer that shows the values as the converter converts them, null without a converter
     */
    private static TableCellRenderer createConverterRenderer(ObjectConverter converter, ConverterContext context) {
        return converter == null ? null : new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object value) {
                setText(value == null ? "" : converter.toString(value, context));
            }
        };
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        ContextSensitiveTableModel model = getActualModel(ContextSensitiveTableModel.class);
        if (model != null) {
            int modelColumn = convertColumnIndexToModel(column);
            int actualRow = getActualRow(row);
            TableCellEditor editor = CellEditorManager.getEditor(model.getCellClassAt(actualRow, modelColumn),
                model.getEditorContextAt(actualRow, modelColumn));
            if (editor != null) {
                return editor;
            }
        }
        return super.getCellEditor(row, column);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        StyleModel styleModel = getActualModel(StyleModel.class);
        if (styleModel != null && styleModel.isCellStyleOn() && !isCellSelected(row, column)) {
            CellStyle style = styleModel.getCellStyleAt(getActualRow(row), convertColumnIndexToModel(column));
            // Only the foreground, background and font style of a CellStyle reach the cells here;
            // its alignment, icon, text and overlay painter are ignored, which JIDE's style tables
            // apply.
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
        // Spans are honoured only in the first column and only across columns here: row spans and
        // spans starting in other columns are ignored, unlike JIDE's span tables.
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
