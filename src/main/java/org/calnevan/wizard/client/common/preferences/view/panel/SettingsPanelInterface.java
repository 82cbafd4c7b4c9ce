package org.calnevan.wizard.client.common.preferences.view.panel;

import java.util.function.Consumer;

import javax.swing.JPanel;

/**
 * A tab of the Preferences dialog. Every bean of this type is shown as a tab; the panel buffers the edits until the
 * dialog commits (OK) or flushes (Cancel) them.
 */
public interface SettingsPanelInterface {

    /**
     * Builds the content of the tab anew.
     * 
     * @param bufferingCallback
     *            told whether the panel holds edits that are not yet committed
     * @return the panel
     */
    JPanel createPanel(Consumer<Boolean> bufferingCallback);

    String getTabTitle();

    String getTabTooltip();

    /**
     * Writes the buffered edits into the settings.
     */
    void commit();

    /**
     * Drops the buffered edits.
     */
    void flush();
}
