/*
 * Holds the firmware repository settings as bean properties bound from the YAML file named in the
 * PropertySource, under the given prefix. A missing file is ignored, so the field defaults then
 * apply. Every setter stores the new value and then fires a property change carrying the old and
 * the new value under the property's name. FirmwareRepoService listens for these changes to
 * reschedule its periodic remote check.
 */
package org.calnevan.wizard.firmwarerepo.config;

import org.calnevan.api.json.types.firmware.FirmwareVersionType.FirmwareStatusType;
import org.calnevan.wizard.common.model.settings.AbstractSettings;
import org.calnevan.wizard.common.model.settings.FirmwareRepoSettingsInterface;
import org.calnevan.wizard.common.model.settings.annotation.SettingsIdentifier;
import org.calnevan.wizard.common.model.settings.configuration.YamlPropertySourceFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;

/**
 * The settings of the firmware repository: the local folder and the URL of the remote index (and their
 * alternatives in developer mode), whether and when the remote index is read, and which firmware states are listed.
 * An empty location means the folder firmwareRepo in the configuration directory.
 */
@ConfigurationProperties(prefix = "wizardmodule-firmware-repo-configuration")
@SettingsIdentifier(storageIdentifier = "wizardmodule_firmwareRepoConfiguration")
@PropertySource(value = "file:${wizard.configuration.file-location}/wizardmodule_firmwareRepoConfiguration.yml",
    factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true)
public class FirmwareRepoSettings extends AbstractSettings implements FirmwareRepoSettingsInterface {
    private static final long serialVersionUID = 1L;

    /**
     * Local folder; FirmwareRepoService reads it when developer mode is off or the developer
     * location is blank.
     */
    private String location;

    /**
     * URL of the remote index. If it is blank and no developer alternative applies,
     * loadRepoContent skips the remote read.
     */
    private String remoteLocation;

    /**
     * Used instead of location only in developer mode, and only when it is not blank.
     */
    private String developerLocation;

    private String developerRemoteLocation;

    /**
     * With this off, loadRepoContent skips the remote read and no periodic check is scheduled.
     */
    private boolean remoteCheckEnabled = true;

    /**
     * Spring cron expression with six fields, seconds first. The default runs at second 0, minute
     * 0 of every sixth hour: 00:00, 06:00, 12:00 and 18:00. An invalid expression is logged and
     * leaves no check scheduled.
     */
    private String remoteCheckCronExpression = "0 0 */6 * * *";

    /**
     * Off by default, so a periodic check runs only when both this and remoteCheckEnabled are
     * true.
     */
    private boolean periodicRemoteCheckEnabled = false;

    /**
     * Decides only whether the periodic check writes its note to the status bar; the check still
     * runs and logs its result either way.
     */
    private boolean showNewFirmwareAvailable = true;

    /**
     * Highest state that is listed: FirmwareRepoService drops firmware whose state has a greater
     * ordinal, and null lists every state.
     */
    private FirmwareStatusType firmwareStatusLevel = FirmwareStatusType.RELEASE;

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        Object oldValue = this.location;
        this.location = location;
        // Fired after the field is set, so a listener that reads the getter already sees the new
        // value.
        firePropertyChange("location", oldValue, this.location);
    }

    @Override
    public String getRemoteLocation() {
        return remoteLocation;
    }

    @Override
    public void setRemoteLocation(String remoteLocation) {
        Object oldValue = this.remoteLocation;
        this.remoteLocation = remoteLocation;
        firePropertyChange("remoteLocation", oldValue, this.remoteLocation);
    }

    @Override
    public String getDeveloperLocation() {
        return developerLocation;
    }

    public void setDeveloperLocation(String developerLocation) {
        Object oldValue = this.developerLocation;
        this.developerLocation = developerLocation;
        firePropertyChange("developerLocation", oldValue, this.developerLocation);
    }

    @Override
    public String getDeveloperRemoteLocation() {
        return developerRemoteLocation;
    }

    public void setDeveloperRemoteLocation(String developerRemoteLocation) {
        Object oldValue = this.developerRemoteLocation;
        this.developerRemoteLocation = developerRemoteLocation;
        firePropertyChange("developerRemoteLocation", oldValue, this.developerRemoteLocation);
    }

    @Override
    public boolean isRemoteCheckEnabled() {
        return remoteCheckEnabled;
    }

    public void setRemoteCheckEnabled(boolean remoteCheckEnabled) {
        // Boolean values are boxed for the event; any change reschedules the remote check in
        // FirmwareRepoService.
        boolean oldValue = this.remoteCheckEnabled;
        this.remoteCheckEnabled = remoteCheckEnabled;
        firePropertyChange("remoteCheckEnabled", oldValue, this.remoteCheckEnabled);
    }

    @Override
    public String getRemoteCheckCronExpression() {
        return remoteCheckCronExpression;
    }

    public void setRemoteCheckCronExpression(String remoteCheckCronExpression) {
        Object oldValue = this.remoteCheckCronExpression;
        this.remoteCheckCronExpression = remoteCheckCronExpression;
        // The listener reschedules at once, so a new expression, valid or not, takes effect as
        // soon as it is set.
        firePropertyChange("remoteCheckCronExpression", oldValue, this.remoteCheckCronExpression);
    }

    @Override
    public boolean isPeriodicRemoteCheckEnabled() {
        return periodicRemoteCheckEnabled;
    }

    public void setPeriodicRemoteCheckEnabled(boolean periodicRemoteCheckEnabled) {
        boolean oldValue = this.periodicRemoteCheckEnabled;
        this.periodicRemoteCheckEnabled = periodicRemoteCheckEnabled;
        firePropertyChange("periodicRemoteCheckEnabled", oldValue, this.periodicRemoteCheckEnabled);
    }

    @Override
    public boolean isShowNewFirmwareAvailable() {
        return showNewFirmwareAvailable;
    }

    public void setShowNewFirmwareAvailable(boolean showNewFirmwareAvailable) {
        boolean oldValue = this.showNewFirmwareAvailable;
        this.showNewFirmwareAvailable = showNewFirmwareAvailable;
        firePropertyChange("showNewFirmwareAvailable", oldValue, this.showNewFirmwareAvailable);
    }

    @Override
    public FirmwareStatusType getFirmwareStatusLevel() {
        return firmwareStatusLevel;
    }

    public void setFirmwareStatusLevel(FirmwareStatusType firmwareStatusLevel) {
        Object oldValue = this.firmwareStatusLevel;
        this.firmwareStatusLevel = firmwareStatusLevel;
        // Null is accepted and turns the status filtering off.
        firePropertyChange("firmwareStatusLevel", oldValue, this.firmwareStatusLevel);
    }
}
