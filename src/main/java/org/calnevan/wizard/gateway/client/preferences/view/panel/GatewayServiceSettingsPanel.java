/*
 * Builds the gateway settings tab. createPanel first stores the callback and prepares the
 * presentation model from the settings object given to the constructor. Only then can it fetch
 * buffered models and bind a port field and two checkboxes to them on a FormBuilder grid. Edits
 * are held in those buffered models until they are committed, rather than written straight into
 * the settings.
 */
package org.calnevan.wizard.gateway.client.preferences.view.panel;

import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ConverterValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.Paddings;

import java.awt.BorderLayout;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.client.common.converter.StringToIntegerConverter;
import org.calnevan.wizard.client.common.preferences.view.panel.AbstractSettingsPanel;
import org.calnevan.wizard.client.common.preferences.view.panel.SettingsPanelInterface;
import org.calnevan.wizard.client.common.text.InputValidationDocument;
import org.calnevan.wizard.client.common.text.WizardComponentFactory;
import org.calnevan.wizard.common.model.settings.GatewayServiceSettingsInterface;

public class GatewayServiceSettingsPanel extends AbstractSettingsPanel<GatewayServiceSettingsInterface>
    implements SettingsPanelInterface {
    /**
     * Seven columns with 3dlu gaps between the content columns 1, 3, 5 and 7; only column 5 grows,
     * with a 50dlu minimum.
     */
    private static final String ENCODED_DIALOG_COLUMN_SPECS = "pref, 3dlu, pref, 3dlu, fill:50dlu:grow, 3dlu, pref";
    /**
     * Eight pref rows with gaps; createPanel fills only rows 1, 3 and 5.
     */
    private static final String ENCODED_DIALOG_ROW_SPECS =
        "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref";

    private final GatewayServiceSettingsInterface gatewayServiceSettings;

    private JPanel contentPanel;

    public GatewayServiceSettingsPanel(final GatewayServiceSettingsInterface gatewayServiceSettings) {
        super(null);
        this.gatewayServiceSettings = gatewayServiceSettings;
    }

    @Override
    public JPanel createPanel(final Consumer<Boolean> bufferingCallback) {
        setBufferingCallback(bufferingCallback);

        // debugDialog is a constant false, so the plain BorderLayout panel branch is the one
        // taken.
        FormBuilder dialogBuilder = null;
        final boolean debugDialog = false;
        if (debugDialog) {
            JPanel panel = new FormDebugPanel();
            dialogBuilder = FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(ENCODED_DIALOG_ROW_SPECS)
                .panel(panel);
        }
        else {
            JPanel panel = new JPanel(new BorderLayout());
            dialogBuilder = FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(ENCODED_DIALOG_ROW_SPECS)
                .panel(panel);
        }
        dialogBuilder.border(Paddings.TABBED_DIALOG);

        // Fills presentationModel, which every getBufferedModel call below reads, so this must
        // come before them.
        preparePresentationModel(gatewayServiceSettings);

        // The port the server listens on (listenPort is opened by nothing).
        BufferedValueModel bufferedListenPortModel = presentationModel.getBufferedModel("listenPortNetCalnevan");
        // The converter lets the text field exchange strings while the buffered model holds an
        // integer.
        ValueModel listenPortConverterModel =
            new ConverterValueModel(bufferedListenPortModel, new StringToIntegerConverter(30));
        dialogBuilder.add(Resources.getString(getClass(), "listenPort") + ":").xy(1, 1);
        JTextField listenPort = new JTextField();
        listenPort.setDocument(new InputValidationDocument(5, "0123456789"));
        // Passing false means the value is written on each edit instead of only when focus is
        // lost.
        Bindings.bind(listenPort, listenPortConverterModel, false);
        // Width 5 from column 3 spans columns 3 to 7, beside the label in column 1.
        dialogBuilder.add(listenPort).xyw(3, 1, 5);

        BufferedValueModel autoConnectBackendModel = presentationModel.getBufferedModel("autoConnectBackend");
        JCheckBox autoConnectBackend =
            WizardComponentFactory.createCheckBox(autoConnectBackendModel, Resources.getString(getClass(), "autoConnectBackend"));
        autoConnectBackend.setToolTipText(Resources.getString(getClass(), "autoConnectBackend.tooltip"));
        // Width 7 spans the whole grid, so the checkbox carries its own label.
        dialogBuilder.add(autoConnectBackend).xyw(1, 3, 7);

        // Edits calnevanDistributedEnabled, the same setting whose property decides whether
        // GatewayClientAutoConfig is loaded.
        JCheckBox gatewayEnabled = WizardComponentFactory.createCheckBox(
            presentationModel.getBufferedModel("calnevanDistributedEnabled"),
            Resources.getString(getClass(), "calnevanDistributedEnabled"));
        gatewayEnabled.setToolTipText(Resources.getString(getClass(), "calnevanDistributedEnabled.tooltip"));
        dialogBuilder.add(gatewayEnabled).xyw(1, 5, 7);

        contentPanel = dialogBuilder.build();
        // Non-opaque so the tab's own background shows through the form.
        contentPanel.setOpaque(false);

        return contentPanel;
    }

    @Override
    public String getTabTitle() {
        // Texts are looked up by this class, so the resource keys belong to this panel.
        return Resources.getString(getClass(), "tab-gateway-service.title");
    }

    @Override
    public String getTabTooltip() {
        return Resources.getString(getClass(), "tab-gateway-service.tooltip");
    }
}
