/*
 * Observable access to the configuration directory and the nodes directory; only the nodes
 * directory can be changed through this interface.
 */
package org.calnevan.wizard.common.model.settings;

import org.calnevan.wizard.api.model.bean.ObservableBean;

public interface MiscSettingsInterface extends ObservableBean {

    /**
     * @return the configuration directory, where the settings files and the user's data are kept
     */
    String getCalnevanConfigDir();

    String getNodesConfigDir();

    void setNodesConfigDir(String nodesConfigDir);
}
