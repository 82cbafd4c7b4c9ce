/*
 * Callback contract through which a panel asks its host view to close it.
 */
package org.calnevan.wizard.simulation.client.view.panel;

import org.calnevan.wizard.simulation.client.view.SimulationNodePanel;

public interface SimulationViewContainer {

    void close(final SimulationNodePanel nodePanel);
}
