/*
 * Declares the main application's observable settings: table and tip-of-day display, booster
 * switch confirmations, decoder and connection options, window geometry, per-identifier working
 * directories, firmware paths and language. Only appendToPositionTable has a property-name
 * constant here. None of the declared methods takes or returns a settings version.
 */
package org.calnevan.wizard.common.model.settings;

import org.calnevan.wizard.api.model.bean.ObservableBean;
import org.calnevan.wizard.common.model.settings.types.Dimension;
import org.calnevan.wizard.common.model.settings.types.Frame;
import org.calnevan.wizard.common.model.settings.types.Point;
import org.calnevan.wizard.model.status.CommandStationStatus;

public interface WizardSettingsInterface extends ObservableBean {

    /**
     * Equals the bean property name derived from isAppendToPositionTable and
     * setAppendToPositionTable.
     */
    String PROPERTY_APPEND_TO_POSITION_TABLE = "appendToPositionTable";

    /**
     * Each version is its own compile-time int, 3 through 6; callers get the value inlined, so
     * changing one needs its readers recompiled.
     */
    int WIZARD_SETTINGS_VERSION_3 = 3;

    int WIZARD_SETTINGS_VERSION_4 = 4;

    int WIZARD_SETTINGS_VERSION_5 = 5;

    int WIZARD_SETTINGS_VERSION_6 = 6;

    boolean isShowBoosterTable();

    void setShowBoosterTable(boolean showBoosterTable);

    boolean isAppendToPositionTable();

    void setAppendToPositionTable(boolean appendToPositionTable);

    boolean isShowTipOfDay();

    void setShowTipOfDay(boolean showTipOfDay);

    int getLastTipOfDayIndex();

    void setLastTipOfDayIndex(int lastTipOfDayIndex);

    boolean isCsQueryEnabled();

    void setCsQueryEnabled(boolean csQueryEnabled);

    boolean isShowActionInLastTab();

    void setShowActionInLastTab(boolean showActionInLastTab);

    boolean isAllBoosterOnDoNotConfirmSwitch();

    void setAllBoosterOnDoNotConfirmSwitch(boolean doNotConfirmSwitch);

    /**
     * Overloads the one-argument setter with an extra int option; setAllBoosterOnSavedAction also
     * takes an int, and this interface declares no link between the two.
     */
    void setAllBoosterOnDoNotConfirmSwitch(boolean doNotConfirmSwitch, int option);

    boolean isAllBoosterOnDoNotSendSoftStop();

    void setAllBoosterOnDoNotSendSoftStop(boolean doNotSendSoftStop);

    int getAllBoosterOnSavedAction();

    void setAllBoosterOnSavedAction(int selectedOption);

    CommandStationStatus getAllBoosterOnRequestedCommandStationState();

    void setAllBoosterOnRequestedCommandStationState(CommandStationStatus commandStationStatus);

    boolean isM4SupportEnabled();

    void setM4SupportEnabled(boolean m4SupportEnabled);

    boolean isInitializeLocoDecodersEnabled();

    void setInitializeLocoDecodersEnabled(boolean initializeLocoDecodersEnabled);

    boolean isPerformResetAfterConnect();

    void setPerformResetAfterConnect(boolean performResetAfterConnect);

    boolean isNodeExportAppendDateEnabled();

    void setNodeExportAppendDateEnabled(boolean nodeExportAppendDateEnabled);

    boolean isPowerUser();

    void setPowerUser(boolean powerUser);

    boolean isAlwaysShowProductNameInTree();

    void setAlwaysShowProductNameInTree(boolean alwaysShowProductNameInTree);

    /**
     * Passes point, size and extended state in one call instead of through setFrame; extendedState
     * is a plain int whose values this interface does not define.
     */
    void saveWindowPosition(Point point, Dimension dimension, int extendedState);

    Frame getFrame();

    void setFrame(Frame frame);

    boolean isPtModeDoNotConfirmSwitch();

    void setPtModeDoNotConfirmSwitch(boolean ptModeDoNotConfirmSwitch);

    /**
     * Keyed by an identifier string, so each caller keeps its own working directory, unlike the
     * firmware directory, which is a single value.
     */
    String getWorkingDirectory(String identifier);

    void setWorkingDirectory(String identifier, String workingDirectory);

    String getFirmwareDirectory();

    void setFirmwareDirectory(String firmwareDirectory);

    boolean isShowFirmwareUpdateUnplugServoWarning();

    void setShowFirmwareUpdateUnplugServoWarning(boolean showFirmwareUpdateUnplugServoWarning);

    boolean isUseHotPlugController();

    void setUseHotPlugController(boolean useHotPlugController);

    boolean isLocalPingEnabled();

    void setLocalPingEnabled(boolean localPingEnabled);

    String getLanguage();

    /**
     * The language is a plain String with no format declared here.
     */
    void setLanguage(String language);
}
