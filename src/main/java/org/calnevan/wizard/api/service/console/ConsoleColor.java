/*
 * Maps each console colour to an AWT Color fixed when the constant is created.
 */
package org.calnevan.wizard.api.service.console;

import java.awt.Color;

/**
 * The colours of the console lines.
 */
public enum ConsoleColor {
    /**
     * green uses RGB (0,128,0), darker than Color.GREEN.
     */
    black(Color.BLACK), red(Color.RED), green(new Color(0, 128, 0));

    private final Color color;

    ConsoleColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
