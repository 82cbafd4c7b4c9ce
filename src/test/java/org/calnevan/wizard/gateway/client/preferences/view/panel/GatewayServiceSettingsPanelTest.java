/*
 * Builds the gateway settings panel on the Swing event thread and treats its first text field as
 * the listen port. It checks that a cleared field stays empty and that typed digits reach the
 * settings object once commit runs.
 */
package org.calnevan.wizard.gateway.client.preferences.view.panel;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.calnevan.wizard.gateway.config.GatewayServiceSettings;
import org.junit.jupiter.api.Test;

class GatewayServiceSettingsPanelTest {

    @Test
    void typedDigitsBecomeThePortAndAnEmptyFieldStaysEmpty() throws Exception {
        GatewayServiceSettings settings = new GatewayServiceSettings();
        GatewayServiceSettingsPanel panel = new GatewayServiceSettingsPanel(settings);
        JTextField[] listenPort = new JTextField[1];
        // Components are created and changed on the event dispatch thread. invokeAndWait blocks
        // until each step is done, and the one-element array carries the field out of the lambda.
        SwingUtilities.invokeAndWait(() -> {
            listenPort[0] = findTextField(panel.createPanel(buffering -> {
            }));
            listenPort[0].setText("");
        });
        // A separate event, so anything queued by the first setText has run before the field is
        // read.
        SwingUtilities.invokeAndWait(() -> {
            assertThat(listenPort[0].getText()).isEmpty();
            listenPort[0].setText("12345");
            panel.commit();
        });

        assertThat(settings.getListenPortNetCalnevan()).isEqualTo(12345);
    }

    /**
     * Depth-first search that returns the first JTextField in component order, or null when there
     * is none; the test takes that first field to be the listen port.
     */
    private static JTextField findTextField(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextField) {
                return (JTextField) component;
            }
            if (component instanceof Container) {
                JTextField found = findTextField((Container) component);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
