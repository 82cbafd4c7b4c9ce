/*
 * Firmware repository settings as an observable bean: local and remote locations can be read and
 * set, while developer locations, the remote-check switches with their cron expression, and a
 * firmware status level are read only.
 */
package org.calnevan.wizard.common.model.settings;

import org.calnevan.api.json.types.firmware.FirmwareVersionType.FirmwareStatusType;
import org.calnevan.wizard.api.model.bean.ObservableBean;

public interface FirmwareRepoSettingsInterface extends ObservableBean, SettingsInterface {

    /**
     * Must equal the bean property name of the getLocation/setLocation pair; keep both in step
     * when renaming.
     */
    String PROPERTY_LOCATION = "location";

    /**
     * Must equal the bean property name of the getRemoteLocation/setRemoteLocation pair.
     */
    String PROPERTY_REMOTE_LOCATION = "remoteLocation";

    String getLocation();

    void setLocation(String location);

    String getRemoteLocation();

    void setRemoteLocation(String remoteLocation);

    /**
     * Developer locations have getters only, so this interface cannot change them.
     */
    String getDeveloperLocation();

    String getDeveloperRemoteLocation();

    boolean isRemoteCheckEnabled();

    String getRemoteCheckCronExpression();

    boolean isPeriodicRemoteCheckEnabled();

    boolean isShowNewFirmwareAvailable();

    FirmwareStatusType getFirmwareStatusLevel();
}
