/*
 * Window geometry that combines a Point, a Dimension and the frame's extended state. Fields stay
 * null and 0 until they are set, so readers of a partly stored frame must expect a missing
 * position or size.
 */
package org.calnevan.wizard.common.model.settings.types;

/**
 * Position, size and extended state of the main window, stored in the settings.
 */
public class Frame {

    private Point position;

    private Dimension size;

    private int extendedState;

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public Dimension getSize() {
        return size;
    }

    public void setSize(Dimension size) {
        this.size = size;
    }

    public int getExtendedState() {
        return extendedState;
    }

    public void setExtendedState(int extendedState) {
        this.extendedState = extendedState;
    }

    @Override
    public String toString() {
        return "[position=" + position + ", size=" + size + ", extendedState=" + extendedState + "]";
    }
}
