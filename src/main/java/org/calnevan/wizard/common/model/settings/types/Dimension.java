/*
 * A mutable width and height pair with a no-argument constructor and setters, so a settings mapper
 * can create and fill it; toString prints e.g. [width=800, height=600].
 */
package org.calnevan.wizard.common.model.settings.types;

/**
 * A window size, stored in the settings.
 */
public class Dimension {

    private int width;

    private int height;

    public Dimension() {
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "[width=" + width + ", height=" + height + "]";
    }
}
