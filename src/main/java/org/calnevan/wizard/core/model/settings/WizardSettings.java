/*
 * Holds the application's user preferences as one bean that Spring Boot binds from properties
 * under the "wizard-settings" prefix, that Jackson serializes, and that JGoodies Model lets views
 * observe through property change events. Most setters keep the old value, store the new one, then
 * fire a change named after the field, so bound listeners receive both values. Other setters store
 * without any event, so anything that must react to them has to read the getter again. Two
 * insertion-ordered string maps keep working directories and window sizes under keys chosen by the
 * callers. A nested frame object records the main window's position, size and extended state.
 */
package org.calnevan.wizard.core.model.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jgoodies.binding.beans.Model;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.calnevan.wizard.common.model.settings.WizardSettingsInterface;
import org.calnevan.wizard.common.model.settings.types.Dimension;
import org.calnevan.wizard.common.model.settings.types.Frame;
import org.calnevan.wizard.common.model.settings.types.Point;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.calnevan.wizard.common.model.settings.annotation.SettingsIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties(prefix = "wizard-settings")
@SettingsIdentifier(storageIdentifier = "wizardSettings")
@Validated
@JsonIgnoreProperties({ "propertyChangeListeners", "vetoableChangeListeners" })
public class WizardSettings extends Model implements WizardSettingsInterface {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(WizardSettings.class);

    private boolean showBoosterTable = true;

    private boolean showRxTxView = false;

    private boolean appendToPositionTable = false;

    private boolean showTipOfDay = true;

    // Starts at 0 for a new instance, and its setter fires no event.
    private int lastTipOfDayIndex = 0;

    private boolean csQueryEnabled;

    private boolean showActionInLastTab;

    private boolean allBoosterOnDoNotConfirmSwitch;

    private boolean allBoosterOnDoNotSendSoftStop;

    // Plain int with a default of 0. It is paired with the do-not-confirm switch by the
    // two-argument setter, which writes the switch first and this value second, so listeners see
    // the switch event before the action event.
    private int allBoosterOnSavedAction;

    // New instances default to GO, and this value changes without any event.
    private CommandStationStatus allBoosterOnRequestedCommandStationState = CommandStationStatus.GO;

    private boolean m4SupportEnabled;

    private boolean initializeLocoDecodersEnabled;

    private boolean performResetAfterConnect;

    private boolean powerUser;

    private boolean nodeExportAppendDateEnabled = true;

    private boolean alwaysShowProductNameInTree;

    @Valid
    @NestedConfigurationProperty
    private Frame frame = new Frame();

    private boolean ptModeDoNotConfirmSwitch;

    // LinkedHashMap keeps keys in the order they were first put, so serialized output lists them
    // in that order. Replacing the value of an existing key keeps that key's place.
    private Map<String, String> mapWorkingDirectory = new LinkedHashMap<String, String>();

    private Map<String, String> mapWindowSize = new LinkedHashMap<String, String>();

    private String firmwareDirectory;

    private boolean showFirmwareUpdateUnplugServoWarning;

    private boolean useHotPlugController = true;

    private boolean localPingEnabled = true;

    // Default for a freshly built instance. The setter overwrites it silently.
    private int settingsVersion = 6;

    private String language;

    public WizardSettings() {
        // Locale.getLanguage gives the lowercase language code of the JVM default locale, for
        // example "en" for Locale.US. Binding or setLanguage can replace it after construction.
        language = Locale.getDefault().getLanguage();
    }

    public boolean isShowBoosterTable() {
        return showBoosterTable;
    }

    public void setShowBoosterTable(boolean showBoosterTable) {
        // Capturing the old value before the assignment lets the event carry both states. Setting
        // the same value again produces no event, because the change support drops notifications
        // whose old and new values are equal.
        boolean oldValue = this.showBoosterTable;
        this.showBoosterTable = showBoosterTable;
        firePropertyChange("showBoosterTable", oldValue, showBoosterTable);
    }

    public boolean isShowRxTxView() {
        return showRxTxView;
    }

    public void setShowRxTxView(boolean showRxTxView) {
        boolean oldValue = this.showRxTxView;
        this.showRxTxView = showRxTxView;
        firePropertyChange("showRxTxView", oldValue, showRxTxView);
    }

    public boolean isAppendToPositionTable() {
        return appendToPositionTable;
    }

    public void setAppendToPositionTable(boolean appendToPositionTable) {
        boolean oldValue = this.appendToPositionTable;
        this.appendToPositionTable = appendToPositionTable;
        firePropertyChange("appendToPositionTable", oldValue, appendToPositionTable);
    }

    public boolean isShowTipOfDay() {
        return showTipOfDay;
    }

    public void setShowTipOfDay(boolean showTipOfDay) {
        boolean oldValue = this.showTipOfDay;
        this.showTipOfDay = showTipOfDay;
        firePropertyChange("showTipOfDay", oldValue, showTipOfDay);
    }

    public int getLastTipOfDayIndex() {
        return lastTipOfDayIndex;
    }

    public void setLastTipOfDayIndex(int lastTipOfDayIndex) {
        // Stored with no event, unlike the neighbouring show-tip flag.
        this.lastTipOfDayIndex = lastTipOfDayIndex;
    }

    public boolean isCsQueryEnabled() {
        return csQueryEnabled;
    }

    public void setCsQueryEnabled(boolean csQueryEnabled) {
        boolean oldValue = this.csQueryEnabled;
        this.csQueryEnabled = csQueryEnabled;

        firePropertyChange("csQueryEnabled", oldValue, csQueryEnabled);
    }

    public boolean isShowActionInLastTab() {
        return showActionInLastTab;
    }

    public void setShowActionInLastTab(boolean showActionInLastTab) {
        boolean oldValue = this.showActionInLastTab;
        this.showActionInLastTab = showActionInLastTab;

        firePropertyChange("showActionInLastTab", oldValue, showActionInLastTab);
    }

    public boolean isAllBoosterOnDoNotConfirmSwitch() {
        return allBoosterOnDoNotConfirmSwitch;
    }

    public void setAllBoosterOnDoNotConfirmSwitch(boolean allBoosterOnDoNotConfirmSwitch) {
        boolean oldValue = this.allBoosterOnDoNotConfirmSwitch;
        this.allBoosterOnDoNotConfirmSwitch = allBoosterOnDoNotConfirmSwitch;

        firePropertyChange("allBoosterOnDoNotConfirmSwitch", oldValue, allBoosterOnDoNotConfirmSwitch);
    }

    /**
     * Set the allBoosterOnDoNotConfirmSwitch first and then the allBoosterOnSavedAction.
     * 
     * @param allBoosterOnDoNotConfirmSwitch
     *            the remember switch true or false
     * @param allBoosterOnSavedAction
     *            the saved action
     */
    public void setAllBoosterOnDoNotConfirmSwitch(boolean allBoosterOnDoNotConfirmSwitch, int allBoosterOnSavedAction) {
        // update the allBoosterOnDoNotConfirmSwitch first
        setAllBoosterOnDoNotConfirmSwitch(allBoosterOnDoNotConfirmSwitch);

        // then update the savedAction
        setAllBoosterOnSavedAction(allBoosterOnSavedAction);
    }

    public boolean isAllBoosterOnDoNotSendSoftStop() {
        return allBoosterOnDoNotSendSoftStop;
    }

    public void setAllBoosterOnDoNotSendSoftStop(boolean allBoosterOnDoNotSendSoftStop) {
        boolean oldValue = this.allBoosterOnDoNotSendSoftStop;
        this.allBoosterOnDoNotSendSoftStop = allBoosterOnDoNotSendSoftStop;

        firePropertyChange("allBoosterOnDoNotSendSoftStop", oldValue, allBoosterOnDoNotSendSoftStop);
    }

    public int getAllBoosterOnSavedAction() {
        return allBoosterOnSavedAction;
    }

    public void setAllBoosterOnSavedAction(int allBoosterOnSavedAction) {
        // Same pattern as the boolean setters, using the int overload. A change from 0 to 2 fires
        // one event with old 0 and new 2, and writing 2 again fires nothing.
        int oldValue = this.allBoosterOnSavedAction;
        this.allBoosterOnSavedAction = allBoosterOnSavedAction;

        firePropertyChange("allBoosterOnSavedAction", oldValue, allBoosterOnSavedAction);
    }

    public CommandStationStatus getAllBoosterOnRequestedCommandStationState() {
        return allBoosterOnRequestedCommandStationState;
    }

    public void setAllBoosterOnRequestedCommandStationState(
        CommandStationStatus allBoosterOnRequestedCommandStationState) {
        // no property change event is fired for this value
        this.allBoosterOnRequestedCommandStationState = allBoosterOnRequestedCommandStationState;
    }

    public boolean isM4SupportEnabled() {
        return m4SupportEnabled;
    }

    public void setM4SupportEnabled(boolean m4SupportEnabled) {
        boolean oldValue = this.m4SupportEnabled;
        this.m4SupportEnabled = m4SupportEnabled;
        firePropertyChange("m4SupportEnabled", oldValue, m4SupportEnabled);
    }

    // The @Override marks this getter as part of WizardSettingsInterface, so code holding only the
    // interface can read it.
    @Override
    public boolean isInitializeLocoDecodersEnabled() {
        return initializeLocoDecodersEnabled;
    }

    public void setInitializeLocoDecodersEnabled(boolean initializeLocoDecodersEnabled) {
        boolean oldValue = this.initializeLocoDecodersEnabled;
        this.initializeLocoDecodersEnabled = initializeLocoDecodersEnabled;

        firePropertyChange("initializeLocoDecodersEnabled", oldValue, initializeLocoDecodersEnabled);
    }

    @Override
    public boolean isPerformResetAfterConnect() {
        return performResetAfterConnect;
    }

    public void setPerformResetAfterConnect(boolean performResetAfterConnect) {
        boolean oldValue = this.performResetAfterConnect;
        this.performResetAfterConnect = performResetAfterConnect;

        firePropertyChange("performResetAfterConnect", oldValue, performResetAfterConnect);
    }

    public boolean isNodeExportAppendDateEnabled() {
        return nodeExportAppendDateEnabled;
    }

    public void setNodeExportAppendDateEnabled(boolean nodeExportAppendDateEnabled) {
        boolean oldValue = this.nodeExportAppendDateEnabled;
        this.nodeExportAppendDateEnabled = nodeExportAppendDateEnabled;

        firePropertyChange("nodeExportAppendDateEnabled", oldValue, nodeExportAppendDateEnabled);
    }

    public boolean isPowerUser() {
        return powerUser;
    }

    public void setPowerUser(boolean powerUser) {
        boolean oldValue = this.powerUser;
        this.powerUser = powerUser;

        firePropertyChange("powerUser", oldValue, powerUser);
    }

    public boolean isAlwaysShowProductNameInTree() {
        return alwaysShowProductNameInTree;
    }

    public void setAlwaysShowProductNameInTree(boolean alwaysShowProductNameInTree) {
        boolean oldValue = this.alwaysShowProductNameInTree;
        this.alwaysShowProductNameInTree = alwaysShowProductNameInTree;

        firePropertyChange("alwaysShowProductNameInTree", oldValue, alwaysShowProductNameInTree);
    }

    public void saveWindowPosition(Point position, Dimension windowSize, int extendedState) {
        // Logged at info level on every call, including calls that repeat the current geometry.
        LOGGER.info("Set the new window position: {}, size: {}, extendedState: {}", position, windowSize,
            extendedState);

        // The frame can be null after setFrame(null) or after binding, so it is rebuilt before the
        // three values are written into it.
        if (frame == null) {
            frame = new Frame();
        }

        // no event is fired for this change
        frame.setPosition(position);
        // Position, size and extended state are overwritten together, so the frame never mixes
        // values from two different calls.
        frame.setSize(windowSize);
        frame.setExtendedState(extendedState);
    }

    public Frame getFrame() {
        return frame;
    }

    public void setFrame(Frame frame) {
        // Accepts null. Until saveWindowPosition rebuilds the frame, getFrame returns null.
        this.frame = frame;
    }

    public boolean isPtModeDoNotConfirmSwitch() {
        return ptModeDoNotConfirmSwitch;
    }

    public void setPtModeDoNotConfirmSwitch(boolean ptModeDoNotConfirmSwitch) {
        // Stored with no event, so a view bound to this property does not see the change.
        this.ptModeDoNotConfirmSwitch = ptModeDoNotConfirmSwitch;
    }

    @JsonIgnore
    public String getWorkingDirectory(String key) {
        // Returns null when nothing was stored under the key. @JsonIgnore keeps this keyed
        // accessor out of JSON, so only the whole map accessor pair is serialized.
        return mapWorkingDirectory.get(key);
    }

    @JsonIgnore
    public void setWorkingDirectory(String key, String workingDirectory) {
        // Writes straight into the field, and a second put with the same key replaces the earlier
        // directory.
        mapWorkingDirectory.put(key, workingDirectory);
    }

    public void setMapWorkingDirectory(Map<String, String> mapWorkingDirectory) {
        // A null argument is swapped for an empty ordered map, so the keyed accessors never work
        // on a null map.
        if (mapWorkingDirectory == null) {
            mapWorkingDirectory = new LinkedHashMap<String, String>();
        }
        // The caller's map is stored itself, not a copy, so later changes the caller makes to it
        // show up here.
        this.mapWorkingDirectory = mapWorkingDirectory;
    }

    /**
     * @return the working directory map (ensures that always a map is returned)
     */
    public Map<String, String> getMapWorkingDirectory() {
        // Lazily recreates the map if the field is null, so callers and serializers always receive
        // a map they can read or add to.
        if (this.mapWorkingDirectory == null) {
            this.mapWorkingDirectory = new LinkedHashMap<>();
        }
        return this.mapWorkingDirectory;
    }

    public String getFirmwareDirectory() {
        return firmwareDirectory;
    }

    public void setFirmwareDirectory(String firmwareDirectory) {
        // Null by default and stored with no event.
        this.firmwareDirectory = firmwareDirectory;
    }

    public boolean isShowFirmwareUpdateUnplugServoWarning() {
        return showFirmwareUpdateUnplugServoWarning;
    }

    public void setShowFirmwareUpdateUnplugServoWarning(boolean showFirmwareUpdateUnplugServoWarning) {
        // Defaults to false and changes without an event.
        this.showFirmwareUpdateUnplugServoWarning = showFirmwareUpdateUnplugServoWarning;
    }

    @Override
    public boolean isUseHotPlugController() {
        return useHotPlugController;
    }

    // Defaults to true. Turning it off fires a change from true to false that listeners can react
    // to.
    public void setUseHotPlugController(boolean useHotPlugController) {
        boolean oldValue = this.useHotPlugController;
        this.useHotPlugController = useHotPlugController;

        firePropertyChange("useHotPlugController", oldValue, useHotPlugController);
    }

    @Override
    public boolean isLocalPingEnabled() {
        return localPingEnabled;
    }

    // Defaults to true and fires its event in the same way as the other flag setters.
    public void setLocalPingEnabled(boolean localPingEnabled) {
        boolean oldValue = this.localPingEnabled;
        this.localPingEnabled = localPingEnabled;
        firePropertyChange("localPingEnabled", oldValue, localPingEnabled);
    }

    public int getSettingsVersion() {
        return settingsVersion;
    }

    public void setSettingsVersion(int settingsVersion) {
        // Silent overwrite with no check of the value.
        this.settingsVersion = settingsVersion;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        // No event is fired, and null is stored as given, which replaces the locale-derived
        // default.
        this.language = language;
    }

    @Override
    public String toString() {
        // Lists the fields by reflection behind the simple class name, for example
        // "WizardSettings[showBoosterTable=true,...]". The output therefore includes the maps and
        // the frame.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * @return a map of the window sizes
     */
    public Map<String, String> getMapWindowSize() {
        // Unlike the working-directory getter, there is no null guard, so this returns whatever
        // the field holds.
        return mapWindowSize;
    }

    public void setMapWindowSize(Map<String, String> mapWindowSize) {
        // Stored as given with no null replacement, so the keyed window-size accessors below need
        // a non-null map.
        this.mapWindowSize = mapWindowSize;
    }

    @JsonIgnore
    public String getWindowSize(String key) {
        // Returns null for a key that was never stored.
        return mapWindowSize.get(key);
    }

    @JsonIgnore
    public void setWindowSize(String key, String windowSize) {
        // Replaces any earlier size under the same key and fires no event.
        mapWindowSize.put(key, windowSize);
    }
}
