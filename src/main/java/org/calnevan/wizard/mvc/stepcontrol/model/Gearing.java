/*
 * Holds the gearing settings as a bindable bean: each setter saves the old value, stores the new
 * one and fires a property change under the property's name, so bound fields and listeners follow
 * every edit. Identity rests only on the final key. Two instances with the same key but different
 * ratios or backlash are therefore equal and hash alike.
 */
package org.calnevan.wizard.mvc.stepcontrol.model;

import java.util.Objects;

import com.jgoodies.binding.beans.Model;

/**
 * The gearing between motor and output: "no" or "yes"; with "yes" the gear ratio primary:secondary and the backlash.
 * Two gearings are equal if they have the same key.
 */
public class Gearing extends Model {
    private static final long serialVersionUID = 1L;

    private final String key;

    private Integer gearRatioPrimary;

    private Integer gearRatioSecondary;

    /**
     * Starts at 0, while both ratio parts start as null until a setter fills them.
     */
    private Integer backLash = 0;

    public Gearing(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Integer getGearRatioPrimary() {
        return gearRatioPrimary;
    }

    public void setGearRatioPrimary(Integer gearRatioPrimary) {
        Integer oldValue = this.gearRatioPrimary;
        this.gearRatioPrimary = gearRatioPrimary;
        firePropertyChange("gearRatioPrimary", oldValue, gearRatioPrimary);
    }

    public Integer getGearRatioSecondary() {
        return gearRatioSecondary;
    }

    public void setGearRatioSecondary(Integer gearRatioSecondary) {
        Integer oldValue = this.gearRatioSecondary;
        this.gearRatioSecondary = gearRatioSecondary;
        firePropertyChange("gearRatioSecondary", oldValue, gearRatioSecondary);
    }

    public Integer getBackLash() {
        return backLash;
    }

    public void setBackLash(Integer backLash) {
        Integer oldValue = this.backLash;
        this.backLash = backLash;
        firePropertyChange("backLash", oldValue, backLash);
    }

    @Override
    public boolean equals(Object other) {
        // Ratios and backlash play no part; two null keys are equal through Objects.equals.
        return other instanceof Gearing && Objects.equals(key, ((Gearing) other).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
