// Stand-in for the commercial JIDE Grids CellStyle: colours, font style, alignment, icon and text that a table
// applies to a cell or header; null (or -1) leaves the table's own.
package com.jidesoft.grid;

import java.awt.Color;

import javax.swing.Icon;

public class CellStyle {

    private Color background;

    private Color foreground;

    private int fontStyle = -1;

    private CellPainter overlayCellPainter;

    private int horizontalAlignment = -1;

    private int verticalAlignment = -1;

    private Icon icon;

    private String text;

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * There is no getter here, so nothing reads or paints this painter; JIDE's CellStyle returns
     * it from getOverlayCellPainter.
     */
    public void setOverlayCellPainter(CellPainter overlayCellPainter) {
        this.overlayCellPainter = overlayCellPainter;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
