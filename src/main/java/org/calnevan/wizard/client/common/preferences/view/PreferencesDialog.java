package org.calnevan.wizard.client.common.preferences.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.client.common.preferences.view.panel.SettingsPanelInterface;
import org.calnevan.wizard.common.service.SettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows every settings panel as a tab. OK writes the buffered edits into the settings and stores them, Cancel drops
 * them; OK is enabled once a panel holds edits.
 */
public class PreferencesDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(PreferencesDialog.class);

    public PreferencesDialog(Frame owner, final Collection<SettingsPanelInterface> settingsPanels,
        final SettingsService settingsService) {
        super(owner, Resources.getString(PreferencesDialog.class, "title"), true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JButton okButton = new JButton(Resources.getString(PreferencesDialog.class, "ok"));
        okButton.setEnabled(false);
        JButton cancelButton = new JButton(Resources.getString(PreferencesDialog.class, "cancel"));

        Set<SettingsPanelInterface> bufferingPanels = new HashSet<>();
        JTabbedPane tabbedPane = new JTabbedPane();
        for (SettingsPanelInterface settingsPanel : settingsPanels) {
            tabbedPane.addTab(settingsPanel.getTabTitle(), null, settingsPanel.createPanel(buffering -> {
                if (Boolean.TRUE.equals(buffering)) {
                    bufferingPanels.add(settingsPanel);
                }
                else {
                    bufferingPanels.remove(settingsPanel);
                }
                okButton.setEnabled(!bufferingPanels.isEmpty());
            }), settingsPanel.getTabTooltip());
        }

        okButton.addActionListener(evt -> {
            LOGGER.info("Commit the changed settings.");
            settingsPanels.forEach(SettingsPanelInterface::commit);
            settingsService.storeSettings();
            dispose();
        });
        cancelButton.addActionListener(evt -> {
            settingsPanels.forEach(SettingsPanelInterface::flush);
            dispose();
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelButton.doClick();
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPanel.add(tabbedPane, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(owner);
    }
}
