/*
 * Paints the look and feel's expanded tree icon centered in a fixed 16 by 16 pixel square.
 */
package org.calnevan.wizard.firmwarerepo.client.view;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The header icon of the selection column: the tree handle that tells a click there expands or collapses all rows.
 */
public class CollapsableCheckBoxIcon implements Icon {

    private static final int SIZE = 16;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon treeIcon = UIManager.getIcon("Tree.expandedIcon");
        // Some look and feels have no such icon; the square then stays empty but still takes up 16
        // pixels.
        if (treeIcon != null) {
            // A 9 pixel wide icon is drawn at x + (16 - 9) / 2 = x + 3.
            treeIcon.paintIcon(c, g, x + (SIZE - treeIcon.getIconWidth()) / 2, y + (SIZE - treeIcon.getIconHeight()) / 2);
        }
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
