/*
 * Holds the directory settings that Spring binds from properties. Changing the nodes directory
 * fires a property change event to the bean's listeners. Setting the configuration directory fires
 * no event.
 */
package org.calnevan.wizard.core.model.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jgoodies.binding.beans.Model;

import org.calnevan.wizard.common.model.settings.MiscSettingsInterface;
import org.calnevan.wizard.common.model.settings.annotation.SettingsIdentifier;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from the "misc-settings" properties. The configuration directory comes from the property
 * {@code wizard.configuration.file-location} and is not stored.
 */
@ConfigurationProperties(prefix = "misc-settings")
@SettingsIdentifier(storageIdentifier = "miscSettings")
@JsonIgnoreProperties({ "propertyChangeListeners", "vetoableChangeListeners" })
public class MiscSettings extends Model implements MiscSettingsInterface {
    private static final long serialVersionUID = 1L;

    private String calnevanConfigDir;

    private String nodesConfigDir;

    // JsonIgnore keeps the configuration directory out of the serialized settings, so writing this
    // bean never stores it.
    @JsonIgnore
    @Override
    public String getCalnevanConfigDir() {
        return calnevanConfigDir;
    }

    // Assigns the value without any change event, so no listener learns of it.
    public void setCalnevanConfigDir(String calnevanConfigDir) {
        this.calnevanConfigDir = calnevanConfigDir;
    }

    @Override
    public String getNodesConfigDir() {
        return nodesConfigDir;
    }

    @Override
    public void setNodesConfigDir(String nodesConfigDir) {
        // The old value is taken before the assignment so the event carries both values; a
        // property change with equal old and new values reaches no listener.
        String oldValue = this.nodesConfigDir;
        this.nodesConfigDir = nodesConfigDir;
        firePropertyChange("nodesConfigDir", oldValue, nodesConfigDir);
    }
}
