/*
 * Exposes a list of connection configurations through a single getter.
 */
package org.calnevan.wizard.common.model.settings;

import java.util.List;

public interface ConnectionConfigurationProvider {

    List<ConnectionConfiguration> getConnectionConfigurations();
}
