/*
 * Observable settings for the debug tools: a host and port pair, plus the debug connection entries
 * from the provider contract. These entries can be appended or replaced wholesale, and a
 * PreferencesPortType gives the selected port.
 */
package org.calnevan.wizard.common.model.settings;

import java.util.List;

import org.calnevan.wizard.api.model.bean.ObservableBean;
import org.calnevan.wizard.api.model.common.PreferencesPortType;

public interface DebugToolsSettingsInterface extends ObservableBean, DebugConnectionConfigurationProvider {

    String getNetCalnevanHost();

    void setNetCalnevanHost(String netCalnevanHost);

    Integer getNetCalnevanPort();

    void setNetCalnevanPort(Integer netCalnevanPort);

    void addDebugConnectionConfiguration(DebugConnectionConfiguration debugConnectionConfiguration);

    void setDebugConnectionConfigurations(List<DebugConnectionConfiguration> debugConnectionConfigurations);

    PreferencesPortType getSelectedPortType();

}
