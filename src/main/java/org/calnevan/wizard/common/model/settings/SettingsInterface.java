/*
 * Getter and setter of the version number that each such settings bean carries.
 */
package org.calnevan.wizard.common.model.settings;

/**
 * Settings of a module that are stored in their own file and carry a version for migration.
 */
public interface SettingsInterface {

    int getSettingsVersion();

    void setSettingsVersion(int settingsVersion);
}
