// Stand-in for the commercial JIDE Grids CellPainter: paints over a table cell.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

public interface CellPainter {

    void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value);
}
