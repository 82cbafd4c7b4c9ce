/*
 * A Spring Ordered source of debug connection entries, labelled by a provider key.
 */
package org.calnevan.wizard.common.model.settings;

import java.util.List;

import org.springframework.core.Ordered;

public interface DebugConnectionConfigurationProvider extends Ordered {

    List<DebugConnectionConfiguration> getDebugConnectionConfigurations();

    String getProviderKey();

}
