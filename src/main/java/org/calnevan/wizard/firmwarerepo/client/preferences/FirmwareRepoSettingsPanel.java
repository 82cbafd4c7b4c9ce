/*
 * Builds the Swing form for editing firmware repository settings, in which every field, checkbox
 * and combo box is bound to a buffered value model that the inherited presentation model creates
 * from the settings object. createPanel stores the buffering callback and prepares the
 * presentation model first, and only then asks for buffered models by property name. Edits
 * therefore stay in the buffers instead of going straight into the settings bean. Rows are placed
 * top to bottom on a fixed grid, and a local row counter moves two grid rows at a time to skip the
 * gap rows. Two extra location rows appear only when developer mode is on.
 */
package org.calnevan.wizard.firmwarerepo.client.preferences;

import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.common.collect.ArrayListModel;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.Paddings;

import java.awt.BorderLayout;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.filechooser.FileFilter;

import org.calnevan.api.json.types.firmware.FirmwareVersionType.FirmwareStatusType;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.client.common.preferences.view.panel.AbstractSettingsPanel;
import org.calnevan.wizard.client.common.preferences.view.panel.SettingsPanelInterface;
import org.calnevan.wizard.client.common.text.WizardComponentFactory;
import org.calnevan.wizard.common.model.settings.FirmwareRepoSettingsInterface;
import org.calnevan.wizard.core.dialog.FileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareRepoSettingsPanel extends AbstractSettingsPanel<FirmwareRepoSettingsInterface> implements SettingsPanelInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareRepoSettingsPanel.class);

    /**
     * Column 1 holds labels, 3 and 5 hold fields (5 grows from a 50dlu minimum) and 7 holds the
     * directory button; the even columns are 3dlu gaps.
     */
    private static final String ENCODED_DIALOG_COLUMN_SPECS =
        "pref, 3dlu, pref, 3dlu, fill:50dlu:grow, 3dlu, pref";

    /**
     * Nine content rows at odd indices 1 to 17, with 3dlu gaps between them; developer mode fills
     * all nine, otherwise only rows 1 to 13 are used and the last two stay empty.
     */
    private static final String ENCODED_DIALOG_ROW_SPECS =
        "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref";

    /**
     * Source bean for the presentation model; every string passed to getBufferedModel below must
     * name one of its properties.
     */
    private final FirmwareRepoSettingsInterface firmwareRepoSettings;

    /**
     * Assigned only at the end of createPanel and used as the parent of the file dialog, which can
     * open only after the panel is built.
     */
    private JPanel contentPanel;

    /**
     * Fixed at construction; controls whether the developer local and remote location rows are
     * added.
     */
    private final boolean developerModeEnabled;

    public FirmwareRepoSettingsPanel(final FirmwareRepoSettingsInterface firmwareRepoSettings,
        boolean developerModeEnabled) {
        super(null);
        this.firmwareRepoSettings = firmwareRepoSettings;
        this.developerModeEnabled = developerModeEnabled;
    }

    /**
     * Each call builds a new set of components and bindings and replaces contentPanel with the
     * newly built panel.
     */
    public JPanel createPanel(Consumer<Boolean> bufferingCallback) {
        setBufferingCallback(bufferingCallback);

        // create the panel with layout manager
        FormBuilder dialogBuilder = null;

        boolean debugDialog = false;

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

        // Applies the standard tabbed-dialog padding around the whole grid.
        dialogBuilder.border(Paddings.TABBED_DIALOG);

        // Must run before any getBufferedModel call below, because those calls read from the
        // presentation model that this call prepares.
        preparePresentationModel(firmwareRepoSettings);

        // Row indices are 1-based and move in steps of 2, so that each content row lands on a pref
        // row and never on a gap row.
        int row = 1;

        // add local location
        final BufferedValueModel bufferedLocalLocationModel = presentationModel.getBufferedModel("location");
        dialogBuilder.add(Resources.getString(getClass(), "localLocation") + ":").xy(1, row);
        final JTextField localLocation =
            WizardComponentFactory.createTextField(bufferedLocalLocationModel, false);
        // Spans columns 3 to 5 only, which leaves column 7 in the same row free for the directory
        // button.
        dialogBuilder.add(localLocation).xyw(3, row, 3);

        JButton selectDirectoyButton = new JButton(Resources.getString(FirmwareRepoSettingsPanel.class, "select-directory"));
        selectDirectoyButton.setToolTipText(Resources.getString(FirmwareRepoSettingsPanel.class, "select-directory.tooltip"));
        // Opens the dialog at the directory currently held in the buffer, not the committed
        // setting, so a path typed but not yet applied is used as the start point.
        selectDirectoyButton.addActionListener(evt -> {

            // Open File-Select dialog and return the selected directory
            String localFirmwareRepoDirectory = bufferedLocalLocationModel.getString();
            FileFilter[] ff = null;
            FileDialog dialog = new FileDialog(contentPanel, FileDialog.SAVE, localFirmwareRepoDirectory, null, ff) {

                @Override
                public void approve(String selectedFile) {
                    File file = new File(selectedFile);
                    // A selection that is not an existing directory, such as a plain file or a
                    // missing path, leaves the field unchanged.
                    if (file != null && file.isDirectory()) {
                        String pairingStoreLocationDir = file.getPath();
                        LOGGER.info("Set the pairing store location: {}", pairingStoreLocationDir);
                        // Writes into the bound text field rather than into the settings object,
                        // so a chosen directory goes through the same buffered path as typed
                        // input.
                        localLocation.setText(pairingStoreLocationDir);
                    }
                }
            };
            dialog.setApproveButtonText(Resources.getString(FirmwareRepoSettingsPanel.class, "select-directory"));
            dialog.showDialog();

        });
        dialogBuilder.add(selectDirectoyButton).xy(7, row);

        row += 2;

        // add remote location
        final BufferedValueModel bufferedRemoteLocationModel = presentationModel.getBufferedModel("remoteLocation");
        dialogBuilder.add(Resources.getString(getClass(), "remoteLocation") + ":").xy(1, row);
        final JTextField remoteLocation =
            WizardComponentFactory.createTextField(bufferedRemoteLocationModel, false);
        // Spans columns 3 to 7 because this row has no button, so it lines up with the end of the
        // button above.
        dialogBuilder.add(remoteLocation).xyw(3, row, 5);

        row += 2;

        // add developer location
        if (developerModeEnabled) {
            final BufferedValueModel bufferedDeveloperLocalLocationModel =
                presentationModel.getBufferedModel("developerLocation");
            dialogBuilder.add(Resources.getString(getClass(), "developerLocalLocation") + ":").xy(1, row);
            final JTextField developerLocalLocation =
                WizardComponentFactory.createTextField(bufferedDeveloperLocalLocationModel, false);
            dialogBuilder.add(developerLocalLocation).xyw(3, row, 5);

            row += 2;

            // add developer remote location
            final BufferedValueModel bufferedDeveloperRemoteLocationModel =
                presentationModel.getBufferedModel("developerRemoteLocation");
            dialogBuilder.add(Resources.getString(getClass(), "developerRemoteLocation") + ":").xy(1, row);
            final JTextField developerRemoteLocation =
                WizardComponentFactory.createTextField(bufferedDeveloperRemoteLocationModel, false);
            dialogBuilder.add(developerRemoteLocation).xyw(3, row, 5);

            row += 2;
        }

        // add remote check enable
        final BufferedValueModel remoteCheckEnabledModel = presentationModel.getBufferedModel("remoteCheckEnabled");
        final JCheckBox remoteCheckEnabled =
            WizardComponentFactory.createCheckBox(remoteCheckEnabledModel,
                Resources.getString(getClass(), "remoteCheckEnabled"));
        // The checkbox carries its own text, so it starts in the label column and spans through
        // column 5 without a separate label.
        dialogBuilder.add(remoteCheckEnabled).xyw(1, row, 5);

        row += 2;

        // add remote check cron expression
        final BufferedValueModel remoteCheckCronExpressionModel =
            presentationModel.getBufferedModel("remoteCheckCronExpression");
        final JLabel labelRemoteCheckCronExpression =
            DefaultComponentFactory.getInstance().createLabel(
                Resources.getString(getClass(), "remoteCheckCronExpression") + ":");
        dialogBuilder.add(labelRemoteCheckCronExpression).xy(1, row);
        labelRemoteCheckCronExpression.setToolTipText(Resources.getString(FirmwareRepoSettingsPanel.class, "remoteCheckCronExpression.tooltip"));
        final JTextField remoteCheckCronExpression =
            WizardComponentFactory.createTextField(remoteCheckCronExpressionModel, false);
        dialogBuilder.add(remoteCheckCronExpression).xyw(3, row, 5);

        row += 2;

        // add periodic remote check enabled / disabled
        final BufferedValueModel periodicRemoteCheckEnabledModel =
            presentationModel.getBufferedModel("periodicRemoteCheckEnabled");
        final JCheckBox periodicRemoteCheckEnabled =
            WizardComponentFactory.createCheckBox(periodicRemoteCheckEnabledModel,
                Resources.getString(getClass(), "periodicRemoteCheckEnabled"));
        periodicRemoteCheckEnabled.setToolTipText(Resources.getString(FirmwareRepoSettingsPanel.class, "periodicRemoteCheckEnabled.tooltip"));
        dialogBuilder.add(periodicRemoteCheckEnabled).xyw(1, row, 5);

        row += 2;

        // add check enable
        final BufferedValueModel showNewFirmwareAvailableModel =
            presentationModel.getBufferedModel("showNewFirmwareAvailable");
        final JCheckBox showNewFirmwareAvailableEnabled =
            WizardComponentFactory.createCheckBox(showNewFirmwareAvailableModel,
                Resources.getString(getClass(), "showNewFirmwareAvailableEnabled"));
        showNewFirmwareAvailableEnabled.setToolTipText(Resources.getString(FirmwareRepoSettingsPanel.class, "showNewFirmwareAvailableEnabled.tooltip"));
        dialogBuilder.add(showNewFirmwareAvailableEnabled).xyw(1, row, 5);

        row += 2;

        // add list of firmware-status (mask)
        BufferedValueModel selectionHolderFirmwareStatusLevel = presentationModel.getBufferedModel("firmwareStatusLevel");

        // Offers every FirmwareStatusType constant, in declaration order.
        ArrayListModel<FirmwareStatusType> firmwareStatusLevelList = new ArrayListModel<>();
        for (FirmwareStatusType value : FirmwareStatusType.values()) {
            firmwareStatusLevelList.add(value);
        }

        SelectionInList<FirmwareStatusType> firmwareStatusLevelSelection =
            new SelectionInList<>((ListModel<FirmwareStatusType>) firmwareStatusLevelList);
        // The buffered firmwareStatusLevel model is the selection holder, so the combo opens on
        // the current buffered value and a new choice is written back into that buffer.
        ComboBoxAdapter<String> comboBoxAdapterFirmwareStatusLevel =
            new ComboBoxAdapter(firmwareStatusLevelSelection, selectionHolderFirmwareStatusLevel);
        JComboBox<FirmwareStatusType> comboFirmwareStatusLevel = new JComboBox<>();
        comboFirmwareStatusLevel.setModel(comboBoxAdapterFirmwareStatusLevel);
        // The custom renderer controls how each enum value is shown, instead of the default
        // toString text.
        comboFirmwareStatusLevel.setRenderer(new FirmwareStatusCellRenderer());

        JLabel labelFirmwareStatusLevel = DefaultComponentFactory.getInstance()
            .createLabel(Resources.getString(FirmwareRepoSettingsPanel.class, "firmwareStatusLevel"));
        labelFirmwareStatusLevel.setToolTipText(Resources.getString(FirmwareRepoSettingsPanel.class, "firmwareStatusLevel.tooltip"));
        dialogBuilder.add(labelFirmwareStatusLevel).xy(1, row);
        // Spans columns 3 to 5, the same width as the local location field.
        dialogBuilder.add(comboFirmwareStatusLevel).xyw(3, row, 3);

        this.contentPanel = dialogBuilder.build();
        // Non-opaque so that the background of the containing tab shows through.
        this.contentPanel.setOpaque(false);

        return contentPanel;
    }

    /**
     * The tab title and tooltip are looked up by resource key against this class.
     */
    public String getTabTitle() {
        return Resources.getString(getClass(), "tab-firmware-repo.title");
    }

    public String getTabTooltip() {
        return Resources.getString(getClass(), "tab-firmware-repo.tooltip");
    }
}
