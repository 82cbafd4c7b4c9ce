/*
 * A getter and setter for each of two independent switches, the local host client and the local
 * host service, on an observable, versioned settings bean.
 */
package org.calnevan.wizard.common.model.settings;

import org.calnevan.wizard.api.model.bean.ObservableBean;

/**
 * The settings of the local host: the service for guest nodes on the bus and its client view.
 */
public interface LocalHostSettingsInterface extends ObservableBean, SettingsInterface {

    boolean isLocalHostClientEnabled();

    void setLocalHostClientEnabled(boolean localHostClientEnabled);

    boolean isLocalHostServiceEnabled();

    void setLocalHostServiceEnabled(boolean localHostServiceEnabled);
}
