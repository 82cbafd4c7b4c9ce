/*
 * Gives settings beans a version number that fires a property change when it is set, so bound
 * views see it. The JSON mapper skips the listener lists inherited from the bean base class.
 */
package org.calnevan.wizard.common.model.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jgoodies.binding.beans.Model;

/**
 * Base of the settings beans that are stored in their own file.
 */
@JsonIgnoreProperties({ "propertyChangeListeners", "vetoableChangeListeners" })
public abstract class AbstractSettings extends Model implements SettingsInterface {
    private static final long serialVersionUID = 1L;

    private int settingsVersion;

    @Override
    public int getSettingsVersion() {
        return settingsVersion;
    }

    @Override
    public void setSettingsVersion(int settingsVersion) {
        int oldValue = this.settingsVersion;
        this.settingsVersion = settingsVersion;
        firePropertyChange("settingsVersion", oldValue, settingsVersion);
    }
}
