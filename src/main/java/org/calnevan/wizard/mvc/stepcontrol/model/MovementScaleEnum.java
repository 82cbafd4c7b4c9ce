/*
 * Two speed units, each with a key equal to its constant name.
 */
package org.calnevan.wizard.mvc.stepcontrol.model;

/**
 * The unit of the speed: 0.1 rpm or 1 rpm.
 */
public enum MovementScaleEnum {
    scale0_1("scale0_1"), scale1("scale1");

    private final String key;

    MovementScaleEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
