/*
 * Gives access to the miscellaneous settings, writes all settings to files in the configuration
 * directory, and names the file of the user's device list there.
 */
package org.calnevan.wizard.common.service;

import java.io.File;

import org.calnevan.wizard.common.model.settings.MiscSettingsInterface;

/**
 * Keeps the settings beans of the program and stores them in the configuration directory.
 */
public interface SettingsService {

    MiscSettingsInterface getMiscSettings();

    /**
     * Writes every settings bean to its file in the configuration directory.
     */
    void storeSettings();

    /**
     * @return the file of the user's list of locos and other decoders in the configuration directory
     */
    File prepareDefaultUserDevicesListFile();
}
