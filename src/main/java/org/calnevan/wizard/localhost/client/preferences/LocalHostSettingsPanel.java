/*
 * Builds the LocalHost preferences tab, a form with two checkboxes bound through buffered value
 * models to the "localHostClientEnabled" and "localHostServiceEnabled" properties of the settings
 * object given at construction. The panel has content only after createPanel runs: it registers
 * the buffering callback, prepares the presentation model on the settings, and then lays out the
 * checkboxes. The tab title and tooltip are looked up in this class's resources.
 */
package org.calnevan.wizard.localhost.client.preferences;

import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.Paddings;

import java.awt.BorderLayout;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.client.common.preferences.view.panel.AbstractSettingsPanel;
import org.calnevan.wizard.client.common.preferences.view.panel.SettingsPanelInterface;
import org.calnevan.wizard.client.common.text.WizardComponentFactory;
import org.calnevan.wizard.common.model.settings.LocalHostSettingsInterface;

public class LocalHostSettingsPanel extends AbstractSettingsPanel<LocalHostSettingsInterface> implements SettingsPanelInterface {

    /**
     * Two preferred-width columns and a last column of at least 50dlu that grows, with 3dlu gaps
     * between them; each checkbox spans all five.
     */
    private static final String ENCODED_DIALOG_COLUMN_SPECS = "pref, 3dlu, pref, 3dlu, fill:50dlu:grow";

    /**
     * Three preferred-height rows with 3dlu gaps; the checkboxes sit in rows 1 and 3, and row 5
     * stays empty.
     */
    private static final String ENCODED_DIALOG_ROW_SPECS = "pref, 3dlu, pref, 3dlu, pref";

    /**
     * Held from construction so that createPanel can bind its buffered models to it later.
     */
    private final LocalHostSettingsInterface localHostSettingsInterface;

    private JPanel contentPanel;

    public LocalHostSettingsPanel(LocalHostSettingsInterface localHostSettingsInterface) {
        super(null);
        this.localHostSettingsInterface = localHostSettingsInterface;
    }

    /**
     * Create the panel for the LocalHost settings tab.
     * 
     * @param bufferingCallback
     *            the callback to notify when value is modified
     * 
     * @return the panel
     */
    public JPanel createPanel(Consumer<Boolean> bufferingCallback) {
        setBufferingCallback(bufferingCallback);

        FormBuilder dialogBuilder = null;

        // set to true to show the form debug panel
        final boolean debugDialog = false;

        if (debugDialog) {
            JPanel panel = new FormDebugPanel();
            dialogBuilder =
                FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(ENCODED_DIALOG_ROW_SPECS).panel(panel);
        }
        else {
            JPanel panel = new JPanel(new BorderLayout());
            dialogBuilder =
                FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(ENCODED_DIALOG_ROW_SPECS).panel(panel);
        }
        dialogBuilder.border(Paddings.TABBED_DIALOG);

        // The inherited presentationModel is read on the next lines, so it has to be prepared on
        // these settings first.
        preparePresentationModel(localHostSettingsInterface);

        // localHostClientEnabled
        BufferedValueModel localHostClientEnabledModel =
            presentationModel.getBufferedModel("localHostClientEnabled");

        JCheckBox localHostClientEnabled =
            WizardComponentFactory.createCheckBox(localHostClientEnabledModel,
                Resources.getString(getClass(), "localHostClientEnabled"));
        // Column 1, row 1, spanning 5 columns, so the checkbox text can use the growing last
        // column.
        dialogBuilder.add(localHostClientEnabled).xyw(1, 1, 5);

        // localhostServiceEnabled
        BufferedValueModel localhostServiceEnabledModel =
            presentationModel.getBufferedModel("localHostServiceEnabled");

        JCheckBox localHostServiceEnabled =
            WizardComponentFactory.createCheckBox(localhostServiceEnabledModel,
                Resources.getString(getClass(), "localHostServiceEnabled"));
        // Row 3 leaves the 3dlu gap row 2 between the two checkboxes.
        dialogBuilder.add(localHostServiceEnabled).xyw(1, 3, 5);

        contentPanel = dialogBuilder.build();
        // Non-opaque so the background of the surrounding tab shows through the form.
        contentPanel.setOpaque(false);
        return contentPanel;
    }

    @Override
    public String getTabTitle() {
        // The key is resolved against this class, as are the checkbox labels above.
        return Resources.getString(getClass(), "tab-localhost.title");
    }

    @Override
    public String getTabTooltip() {
        return Resources.getString(getClass(), "tab-localhost.tooltip");
    }
}
