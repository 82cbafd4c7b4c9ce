/*
 * Mutable x and y coordinates with a no-argument constructor and setters for the settings mapper;
 * toString prints e.g. [x=10, y=20].
 */
package org.calnevan.wizard.common.model.settings.types;

/**
 * A window position, stored in the settings.
 */
public class Point {

    private int x;

    private int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + "]";
    }
}
