/*
 * Two acceleration scales, each carrying a string key; SCALE0_1 goes with the fine speed scale in
 * ConfigurationWizardModel.
 */
package org.calnevan.wizard.mvc.stepcontrol.model;

/**
 * The scale of acceleration and deceleration.
 */
public enum AccelarationScaleEnum {
    SCALE0_1("scale0_1"), SCALE1("scale1");

    private final String key;

    AccelarationScaleEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
