/*
 * Builds one wizard page where the user describes a stepper motor: motor size, step count,
 * optional gearing with ratio and backlash, and microstepping, plus read-only speed scale,
 * acceleration scale, speed, acceleration, deceleration and total step count. Every field is bound
 * through JGoodies PropertyAdapters to the shared ConfigurationWizardModel, so edits land straight
 * in its properties and model changes flow back to the fields. Property change listeners on the
 * model and on the current Gearing object call triggerValidation, which runs validate and stores
 * the result in this panel's own result model. That model's validStateNoWarnOrErrors property is
 * connected to the panel's stepValid property, and validate may itself write corrected accel and
 * decel values into the model. initPanel must run before update or any listener fires, because it
 * creates the components those methods use.
 */
package org.calnevan.wizard.mvc.stepcontrol.view.wizard;

import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ConverterValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.Paddings;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.PropertyValidationSupport;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.client.common.text.InputValidationDocument;
import org.calnevan.wizard.client.common.text.WizardComponentFactory;
import org.calnevan.wizard.client.common.view.validation.IconFeedbackPanel;
import org.calnevan.wizard.client.common.view.validation.PropertyValidationI18NSupport;
import org.calnevan.wizard.mvc.common.view.wizard.JWizardComponents;
import org.calnevan.wizard.mvc.stepcontrol.model.AccelarationScaleEnum;
import org.calnevan.wizard.mvc.stepcontrol.model.ConfigurationWizardModel;
import org.calnevan.wizard.mvc.stepcontrol.model.Gearing;
import org.calnevan.wizard.mvc.stepcontrol.model.InvalidConfigurationException;
import org.calnevan.wizard.mvc.stepcontrol.model.MicroStepsEnum;
import org.calnevan.wizard.mvc.stepcontrol.model.MotorSizeType;
import org.calnevan.wizard.mvc.stepcontrol.model.MovementScaleEnum;
import org.calnevan.wizard.mvc.stepcontrol.view.SpeedRangeValidationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepMotorCharacteristicsPanel extends AbstractWizardPanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(StepMotorCharacteristicsPanel.class);

    /**
     * Shared model that every binding reads and writes; validate also writes corrected accel and
     * decel values back into it.
     */
    private ConfigurationWizardModel configurationWizardModel;

    /**
     * Holds the motorSizeType property and backs the motor size combo through a ComboBoxAdapter.
     */
    private ValueModel selectionHolderMotorSize;

    private JComboBox<MotorSizeType> comboMotorSize;

    private ValueModel stepCountValueModel;

    private JTextField textStepCount;

    private InputValidationDocument stepCountDocument;

    /**
     * Holds the current Gearing object; the gear ratio and backlash adapters use it as their bean
     * channel, so they follow whichever Gearing it holds.
     */
    private ValueModel gearingModel;

    private JLabel gearRatioLabel;

    private JTextField textGearRatioPrimary;

    private JTextField textGearRatioSecondary;

    /**
     * Document of the secondary gear ratio field only; the primary and backlash fields keep theirs
     * in local variables.
     */
    private InputValidationDocument gearRatioDocument;

    private JTextField textBackLash;

    private JLabel backLashLabel;

    private ValueModel microSteppingModel;

    private JComboBox<MicroStepsEnum> comboMicroSteps;

    private ValueModel speedScaleModel;

    private ValueModel accelarationScaleModel;

    private ValueModel speedModel;

    private ValueModel accelModel;

    private ValueModel decelModel;

    /**
     * Filled by triggerValidation; created first in initPanel because getValidationResultModel
     * returns it when the layout is wrapped in the feedback panel.
     */
    private WizardValidationResultModel motorCharacteristicsValidationModel;

    /**
     * Only stores the references; no components exist until initPanel runs.
     */
    public StepMotorCharacteristicsPanel(final JWizardComponents wizardComponents,
        final ConfigurationWizardModel configurationWizardModel) {
        super(wizardComponents);
        this.configurationWizardModel = configurationWizardModel;
    }

    @Override
    protected void initPanel() {
        super.initPanel();

        // Created before any component so that the feedback wrapper and the listeners registered
        // below all use this one instance.
        motorCharacteristicsValidationModel = new WizardValidationResultModel();

        // layout, different column and row specs
        boolean debug = false;
        // The row spec holds twelve content rows at the odd indices 1 to 23 with 3dlu gaps between
        // them; each entry below puts its label at column 1 and its component at column 3 of one
        // of those rows.
        FormBuilder builder = FormBuilder.create()
            .columns("p, 3dlu, p:g")
            .rows("p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p")
            .panel(debug ? new FormDebugPanel() : new JPanel());
        builder.border(Paddings.TABBED_DIALOG);

        // The intro message spans all three columns; the empty array passes no format arguments to
        // the resource text.
        builder.add(Resources.getString(getClass(), "message"), new Object[] {}).xyw(1, 1, 3);

        // this model holds the motor size
        selectionHolderMotorSize = new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel,
            "motorSizeType", true);
        // Copying every constant gives the combo all motor sizes in declaration order; the adapter
        // passed true observes the model, so changes made elsewhere reach the combo too.
        List<MotorSizeType> motorSizes = new ArrayList<MotorSizeType>();
        for (MotorSizeType motorSize : MotorSizeType.values()) {
            motorSizes.add(motorSize);
        }

        ComboBoxAdapter<MotorSizeType> comboBoxAdapterMotorSize =
            new ComboBoxAdapter<MotorSizeType>(motorSizes, selectionHolderMotorSize);

        comboMotorSize = new JComboBox<>();
        comboMotorSize.setModel(comboBoxAdapterMotorSize);

        builder.add(Resources.getString(getClass(), "motorSize"), new Object[] {}).xy(1, 3);
        builder.add(comboMotorSize).xy(3, 3);

        // add validation components
        ValidationComponentUtils.setMandatory(comboMotorSize, true);
        // With the "validation" prefix used in validate, an error on the motorSize property gets
        // the key validation.motorSize, which this setting ties to the combo for icon feedback.
        ValidationComponentUtils.setMessageKeys(comboMotorSize, new Object[] { "validation.motorSize" });

        // Step count
        stepCountValueModel =
            new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel, "stepCount", true);
        // The converter formats the integer property with pattern "#", plain digits with no
        // grouping or decimals, so a step count of 200 shows as "200", and parses typed text back
        // into a number.
        ValueModel stepCountConverterModel =
            new ConverterValueModel(stepCountValueModel,
                new org.calnevan.wizard.client.common.converter.StringConverter(new DecimalFormat("#")));

        textStepCount = new JTextField();
        stepCountDocument = new InputValidationDocument(5, "0123456789");
        textStepCount.setDocument(stepCountDocument);
        textStepCount.setColumns(5);
        // Passing false commits on every edit instead of on focus loss, so the model and its
        // listeners, including validation, react while the user types.
        Bindings.bind(textStepCount, stepCountConverterModel, false);

        builder.add(Resources.getString(getClass(), "stepCount"), new Object[] {}).xy(1, 5);
        builder.add(textStepCount).xy(3, 5);

        ValidationComponentUtils.setMandatory(textStepCount, true);
        ValidationComponentUtils.setMessageKeys(textStepCount, new Object[] { "validation.stepCount" });

        // the gearing radio group
        FormBuilder gearingBuilder = FormBuilder.create().columns("pref, 3dlu, pref").rows("p, 3dlu, p");

        gearingModel = new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel, "gearing", true);

        // The first pass builds a fresh "no" Gearing; the second offers the model's current
        // Gearing when it is already a "yes" one, so its ratio and backlash values are kept, and
        // otherwise a fresh "yes" Gearing.
        int column = 1;
        for (int i = 0; i < 2; i++) {
            Gearing gearing = null;
            switch (i) {
            case 0:
                gearing = new Gearing("no");
                break;
            case 1:
            default:
                gearing = (Gearing) gearingModel.getValue();

                if (gearing == null || "no".equals(gearing.getKey())) {
                    gearing = new Gearing("yes");
                }
                break;
            }

            // create the radio buttons
            JRadioButton radio =
                WizardComponentFactory.createRadioButton(gearingModel, gearing,
                    Resources.getString(Gearing.class, gearing.getKey()));
            // Columns 1 then 3, skipping the 3dlu gap column between the two buttons.
            gearingBuilder.add(radio).xy(column, 1);
            column += 2;
        }

        builder.add(Resources.getString(getClass(), "gearing"), new Object[] {}).xy(1, 7);
        builder.add(gearingBuilder.build()).xy(3, 7);

        // the additional components if gearing is selected
        FormBuilder gearingAddedBuilder =
            FormBuilder.create().columns("pref, 3dlu, pref, 3dlu, pref, 3dlu, pref").rows("p, 3dlu, p");

        // gear ratio
        ValueModel gearRatioPrimaryValueModel =
            new PropertyAdapter<Gearing>(gearingModel, "gearRatioPrimary", true);
        // The adapter under this converter reads gearRatioPrimary from whatever Gearing
        // gearingModel holds, so replacing the Gearing switches the field to the new object.
        ValueModel gearRatioPrimaryConverterModel =
            new ConverterValueModel(gearRatioPrimaryValueModel,
                new org.calnevan.wizard.client.common.converter.StringConverter(new DecimalFormat("#")));

        textGearRatioPrimary = new JTextField();
        InputValidationDocument gearRatioPrimaryDocument =
            new InputValidationDocument(3, "0123456789");
        textGearRatioPrimary.setDocument(gearRatioPrimaryDocument);
        textGearRatioPrimary.setColumns(3);
        Bindings.bind(textGearRatioPrimary, gearRatioPrimaryConverterModel, false);

        gearRatioLabel = new JLabel(Resources.getString(getClass(), "gearRatio"));
        gearingAddedBuilder.add(gearRatioLabel).xy(1, 1);
        gearingAddedBuilder.add(textGearRatioPrimary).xy(3, 1);

        ValidationComponentUtils.setMandatory(textGearRatioPrimary, true);
        ValidationComponentUtils.setMessageKeys(textGearRatioPrimary, new Object[] { "validation.gearRatioPrimary" });

        // motor gear ratio
        ValueModel gearRatioSecondaryValueModel =
            new PropertyAdapter<Gearing>(gearingModel, "gearRatioSecondary", true);

        // Same "#" pattern as the other integer fields.
        DecimalFormat decFormat = new DecimalFormat("#");
        ValueModel gearRatioSecondaryConverterModel =
            new ConverterValueModel(gearRatioSecondaryValueModel,
                new org.calnevan.wizard.client.common.converter.StringConverter(decFormat));

        textGearRatioSecondary = new JTextField();
        gearRatioDocument = new InputValidationDocument(5, "0123456789");
        textGearRatioSecondary.setDocument(gearRatioDocument);
        textGearRatioSecondary.setColumns(5);
        Bindings.bind(textGearRatioSecondary, gearRatioSecondaryConverterModel, false);

        gearingAddedBuilder.add(":", new Object[] {}).xy(5, 1);
        gearingAddedBuilder.add(textGearRatioSecondary).xy(7, 1);

        ValidationComponentUtils.setMandatory(textGearRatioSecondary, true);
        ValidationComponentUtils.setMessageKeys(textGearRatioSecondary,
            new Object[] { "validation.gearRatioSecondary" });

        // All gearing detail components start disabled; updateGearingComponents enables them only
        // while the selected Gearing has key "yes".
        gearRatioLabel.setEnabled(false);
        textGearRatioPrimary.setEnabled(false);
        textGearRatioSecondary.setEnabled(false);

        // back lash
        ValueModel backLashValueModel = new PropertyAdapter<Gearing>(gearingModel, "backLash", true);
        ValueModel backLashConverterModel =
            new ConverterValueModel(backLashValueModel,
                new org.calnevan.wizard.client.common.converter.StringConverter(new DecimalFormat("#")));

        textBackLash = new JTextField();
        InputValidationDocument backLashDocument = new InputValidationDocument(5, "0123456789");
        textBackLash.setDocument(backLashDocument);
        textBackLash.setColumns(5);
        Bindings.bind(textBackLash, backLashConverterModel, false);

        backLashLabel = new JLabel(Resources.getString(getClass(), "backLash"));
        gearingAddedBuilder.add(backLashLabel).xy(1, 3);
        // Spanning columns 3 to 5 gives the backlash field more room than the single column of the
        // primary ratio field.
        gearingAddedBuilder.add(textBackLash).xyw(3, 3, 3);

        ValidationComponentUtils.setMandatory(textBackLash, true);
        ValidationComponentUtils.setMessageKeys(textBackLash, new Object[] { "validation.backLash" });

        textBackLash.setEnabled(false);
        backLashLabel.setEnabled(false);

        // An empty label fills column 1 of row 9 so the gearing details line up under the field
        // column.
        builder.add(new JLabel()).xy(1, 9);
        builder.add(gearingAddedBuilder.build()).xy(3, 9);

        microSteppingModel =
            new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel, "microStepping", true);

        // The adapter offers every MicroStepsEnum value; the renderer set next replaces the
        // default text with localized labels.
        comboMicroSteps = new JComboBox<>();
        ComboBoxAdapter<MicroStepsEnum> comboAdapterMicroSteps =
            new ComboBoxAdapter<MicroStepsEnum>(MicroStepsEnum.values(), microSteppingModel);
        comboMicroSteps.setModel(comboAdapterMicroSteps);
        comboMicroSteps.setRenderer(new MicroStepsCellRenderer());

        builder.add(Resources.getString(getClass(), "microStepping"), new Object[] {}).xy(1, 11);
        builder.add(comboMicroSteps).xy(3, 11);

        ValidationComponentUtils.setMandatory(comboMicroSteps, true);
        ValidationComponentUtils.setMessageKeys(comboMicroSteps, new Object[] { "validation.microStepping" });

        // the speed scale
        FormBuilder speedScaleBuilder = FormBuilder.create().columns("pref, 3dlu, pref").rows("pref, 3dlu, pref");

        speedScaleModel = new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel,
            "speedScale", true);

        // The two choices are scale0_1 then scale1, placed in columns 1 and 3.
        column = 1;
        for (int i = 0; i < 2; i++) {
            MovementScaleEnum speedScale = null;
            switch (i) {
            case 0:
                speedScale = MovementScaleEnum.scale0_1;
                break;
            case 1:
            default:
                speedScale = MovementScaleEnum.scale1;
                break;
            }

            // create the radio buttons
            JRadioButton radio =
                WizardComponentFactory.createRadioButton(speedScaleModel, speedScale,
                    Resources.getString(MovementScaleEnum.class, speedScale.getKey()));
            speedScaleBuilder.add(radio).xy(column, 1);
            column += 2;

            // Both scale buttons are disabled, so this page shows the model's speed scale but does
            // not let the user change it.
            radio.setEnabled(false);
        }

        builder.add(Resources.getString(getClass(), "speedScale"), new Object[] {}).xy(1, 13);
        builder.add(speedScaleBuilder.build()).xy(3, 13);

        // the acceleration scale
        FormBuilder accelarationScaleBuilder =
            FormBuilder.create().columns("pref, 3dlu, pref").rows("pref, 3dlu, pref");

        accelarationScaleModel = new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel,
            "accelerationScale", true);

        // Same two-button layout as the speed scale, with SCALE0_1 and SCALE1.
        column = 1;
        for (int i = 0; i < 2; i++) {
            AccelarationScaleEnum accelarationScale = null;
            switch (i) {
            case 0:
                accelarationScale = AccelarationScaleEnum.SCALE0_1;
                break;
            case 1:
            default:
                accelarationScale = AccelarationScaleEnum.SCALE1;
                break;
            }

            // create the radio buttons
            JRadioButton radio =
                WizardComponentFactory.createRadioButton(accelarationScaleModel, accelarationScale,
                    Resources.getString(AccelarationScaleEnum.class, accelarationScale.getKey()));
            accelarationScaleBuilder.add(radio).xy(column, 1);
            column += 2;

            // Disabled like the speed scale buttons, leaving the acceleration scale display only.
            radio.setEnabled(false);
        }

        builder.add(Resources.getString(getClass(), "accelarationScale"), new Object[] {}).xy(1, 15);
        builder.add(accelarationScaleBuilder.build()).xy(3, 15);

        // speed
        speedModel = new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel, "speed", true);

        ValueModel speedConverterModel =
            new ConverterValueModel(speedModel,
                new org.calnevan.wizard.client.common.converter.StringConverter(new DecimalFormat("#")));

        // The field is made non-editable below but stays bound, so it mirrors the model's speed,
        // and its message keys let a speed error from validate show next to it.
        JTextField textSpeed = new JTextField();
        InputValidationDocument speedDocument = new InputValidationDocument(10, "0123456789");
        textSpeed.setDocument(speedDocument);
        textSpeed.setColumns(8);
        Bindings.bind(textSpeed, speedConverterModel, false);

        builder.add(Resources.getString(getClass(), "speed"), new Object[] {}).xy(1, 17);
        builder.add(textSpeed).xy(3, 17);

        textSpeed.setEditable(false);
        ValidationComponentUtils.setMandatory(textSpeed, true);
        ValidationComponentUtils.setMessageKeys(textSpeed, new Object[] { "validation.speed" });

        // accel
        accelModel = new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel, "accel", true);

        ValueModel accelConverterModel =
            new ConverterValueModel(accelModel,
                new org.calnevan.wizard.client.common.converter.StringConverter(new DecimalFormat("#")));

        // Read-only like the speed field; corrections made in validate through setAccel appear
        // here through the binding.
        JTextField textAccel = new JTextField();
        InputValidationDocument accelDocument = new InputValidationDocument(10, "0123456789");
        textAccel.setDocument(accelDocument);
        textAccel.setColumns(8);
        Bindings.bind(textAccel, accelConverterModel, false);

        builder.add(Resources.getString(getClass(), "accel"), new Object[] {}).xy(1, 19);
        builder.add(textAccel).xy(3, 19);

        textAccel.setEditable(false);
        ValidationComponentUtils.setMandatory(textAccel, true);
        ValidationComponentUtils.setMessageKeys(textAccel, new Object[] { "validation.accel" });

        // decel
        decelModel = new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel, "decel", true);

        ValueModel decelConverterModel =
            new ConverterValueModel(decelModel,
                new org.calnevan.wizard.client.common.converter.StringConverter(new DecimalFormat("#")));

        // Read-only like the acceleration field; validate can overwrite the decel value shown
        // here.
        JTextField textDecel = new JTextField();
        InputValidationDocument decelDocument = new InputValidationDocument(10, "0123456789");
        textDecel.setDocument(decelDocument);
        textDecel.setColumns(8);
        Bindings.bind(textDecel, decelConverterModel, false);

        builder.add(Resources.getString(getClass(), "decel"), new Object[] {}).xy(1, 21);
        builder.add(textDecel).xy(3, 21);

        textDecel.setEditable(false);
        ValidationComponentUtils.setMandatory(textDecel, true);
        ValidationComponentUtils.setMessageKeys(textDecel, new Object[] { "validation.decel" });

        // total step count
        ValueModel totalStepCountModel =
            new PropertyAdapter<ConfigurationWizardModel>(configurationWizardModel, "totalStepCount", true);

        ValueModel totalStepCountConverterModel =
            new ConverterValueModel(totalStepCountModel,
                new org.calnevan.wizard.client.common.converter.StringConverter(new DecimalFormat("#")));

        // Read-only and given no message keys; its value changes when triggerUpdateTotalSteps runs
        // after a gear ratio edit.
        JTextField textTotalStepCount = new JTextField();
        InputValidationDocument totalStepCountDocument =
            new InputValidationDocument(10, "0123456789");
        textTotalStepCount.setDocument(totalStepCountDocument);
        textTotalStepCount.setColumns(10);
        Bindings.bind(textTotalStepCount, totalStepCountConverterModel, false);

        builder.add(Resources.getString(getClass(), "totalStepCount"), new Object[] {}).xy(1, 23);
        builder.add(textTotalStepCount).xy(3, 23);

        textTotalStepCount.setEditable(false);

        // check if we have a validation model available
        if (getValidationResultModel() != null) {
            // This branch runs whenever getValidationResultModel returns non-null, as it does here
            // since the result model was created at the start of initPanel.
            LOGGER.debug("Create iconfeedback panel.");
            // The feedback panel draws icons on components whose message keys match entries in the
            // result model.
            IconFeedbackPanel panel = new IconFeedbackPanel(getValidationResultModel(), builder.build());

            FormBuilder feedbackBuilder =
                FormBuilder.create().columns("p:g").rows("fill:p:grow");
            feedbackBuilder.add(panel).xy(1, 1);

            // The wrapped form is stored in the inherited panel field in place of the bare form.
            this.panel = feedbackBuilder.build();
        }
        else {
            this.panel = builder.build();
        }

        // Changes to step count, microstepping and motor size each feed the speed or presence
        // checks in validate, so each one revalidates.
        configurationWizardModel.addPropertyChangeListener("stepCount",
            new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    triggerValidation();
                }
            });

        configurationWizardModel.addPropertyChangeListener("microStepping",
            new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    triggerValidation();
                }
            });

        configurationWizardModel.addPropertyChangeListener("motorSizeType",
            new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    triggerValidation();
                }
            });

        // A gearing change refreshes which detail components are enabled; updateGearingComponents
        // then revalidates as well.
        configurationWizardModel.addPropertyChangeListener("gearing",
            new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    updateGearingComponents();
                }
            });

        // update the total steps on gear ratio changes and trigger validation on gearing property changes
        final PropertyChangeListener gearingModelChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Attached to the current Gearing object for its gearRatioPrimary,
                // gearRatioSecondary and backLash properties.
                LOGGER.info("Property changed, evt: {}", evt);
                // Only the two ratio properties change the total step count; a backlash change
                // just revalidates.
                if (evt != null && ("gearRatioPrimary".equals(evt.getPropertyName())
                    || "gearRatioSecondary".equals(evt.getPropertyName()))) {
                    // trigger update the total steps
                    configurationWizardModel.triggerUpdateTotalSteps();
                }

                triggerValidation();
            }
        };
        // When the Gearing object is replaced, the listener moves from the old object to the new
        // one, so edits on a discarded Gearing stop triggering updates and edits on the new one
        // start.
        gearingModel.addValueChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                LOGGER.info("The value of the gearing model has changed, evt: {}", evt);
                Gearing oldValue = (Gearing) evt.getOldValue();
                if (oldValue != null) {
                    oldValue.removePropertyChangeListener("gearRatioPrimary", gearingModelChangeListener);
                    oldValue.removePropertyChangeListener("gearRatioSecondary", gearingModelChangeListener);
                    oldValue.removePropertyChangeListener("backLash", gearingModelChangeListener);
                }
                Gearing newValue = (Gearing) evt.getNewValue();
                if (newValue != null) {
                    newValue.addPropertyChangeListener("gearRatioPrimary", gearingModelChangeListener);
                    newValue.addPropertyChangeListener("gearRatioSecondary", gearingModelChangeListener);
                    newValue.addPropertyChangeListener("backLash", gearingModelChangeListener);
                }
                triggerValidation();
            }
        });

        // The value-change listener above fires only on later replacements, so the Gearing already
        // in the model when the page is built needs its listeners attached here.
        if (gearingModel.getValue() != null) {
            LOGGER.info("Add initial property change listener for gearing properties.");
            Gearing gearing = (Gearing) gearingModel.getValue();
            gearing.addPropertyChangeListener("gearRatioPrimary", gearingModelChangeListener);
            gearing.addPropertyChangeListener("gearRatioSecondary", gearingModelChangeListener);
            gearing.addPropertyChangeListener("backLash", gearingModelChangeListener);
        }

        // Mirrors the result model's validStateNoWarnOrErrors property into this panel's stepValid
        // property, so each new validation result updates the step's validity.
        PropertyConnector.connect(motorCharacteristicsValidationModel, "validStateNoWarnOrErrors", this, "stepValid");

        LOGGER.info("initPanel finished.");
    }

    /**
     * Returns the panel's own result model, which initPanel uses to decide whether to wrap the
     * form in the feedback panel.
     */
    protected ValidationResultModel getValidationResultModel() {
        return motorCharacteristicsValidationModel;
    }

    /**
     * Builds a fresh result from the current model state on each call; besides reporting errors
     * and warnings it can change the model's accel and decel through their setters.
     */
    private ValidationResult validate() {
        PropertyValidationSupport support =
            new PropertyValidationI18NSupport(configurationWizardModel, "validation");

        // Checks the combo's selection rather than the model property; a null selection is an
        // error.
        if (comboMotorSize.getSelectedItem() == null) {
            support.addError("motorSize", "not_empty");
        }

        // Accepts 4 to 16384 inclusive: 200 passes, while 3, 16385 or null add an error.
        if (configurationWizardModel.getStepCount() == null || configurationWizardModel.getStepCount() < 4
            || configurationWizardModel.getStepCount() > 16384) {
            support.addError("stepCount", "invalid_value;min=4,max=16384");
        }

        Gearing gearing = configurationWizardModel.getGearing();
        // Gear ratio and backlash are checked only when the yes choice is selected; with no
        // gearing or "no" they are ignored.
        if (gearing != null && "yes".equals(gearing.getKey())) {
            // Only null or a negative backlash is rejected here; no upper bound is tested.
            if (gearing.getBackLash() == null || gearing.getBackLash() < 0) {
                // TODO get the limits from the model
                support.addError("backLash", "invalid_value;min=0,max=1000");
            }

            // The primary ratio must be 1 to 255 and the secondary 1 to 20000, null failing both
            // checks.
            if (gearing.getGearRatioPrimary() == null || gearing.getGearRatioPrimary() < 1
                || gearing.getGearRatioPrimary() > 255) {
                // TODO get the limits from the model
                support.addError("gearRatioPrimary", "invalid_value;min=1,max=255");
            }

            if (gearing.getGearRatioSecondary() == null || gearing.getGearRatioSecondary() < 1
                || gearing.getGearRatioSecondary() > 20000) {
                // TODO get the limits from the model
                support.addError("gearRatioSecondary", "invalid_value;min=1,max=20000");
            }
        }

        // A missing microstepping value is an error, and the speed and acceleration checks below
        // are skipped since they need both it and the step count.
        if (configurationWizardModel.getMicroStepping() == null) {
            support.addError("microStepping", "invalid_value;min=1,max=256");
        }
        if (configurationWizardModel.getMicroStepping() != null && configurationWizardModel.getStepCount() != null) {

            try {
                // The allowed maximum comes from the microstep count, the motor step count and the
                // speed scale; a speed above it is an error, and any exception thrown while
                // computing or comparing is logged and reported as the same error.
                long maxSpeed =
                    SpeedRangeValidationUtils.calculateValidMaxSpeed(configurationWizardModel.getMicroStepping().getSteps(),
                        configurationWizardModel.getStepCount(), configurationWizardModel.getSpeedScale());

                LOGGER.info("The calculated maxSpeed: {}, selected speed: {}", maxSpeed,
                    configurationWizardModel.getSpeed());

                if (configurationWizardModel.getSpeed() > maxSpeed) {
                    // TODO adjust the max value value
                    support.addError("speed", "invalid_value");
                }
            }
            catch (Exception ex) {
                LOGGER.warn("Validation of speed value failed", ex);

                // TODO adjust the max value value
                support.addError("speed", "invalid_value");
            }

            try {
                // The lower limit for the acceleration product defaults to
                // MIN_ACCELERATION_PRODUCT and switches to 19150 when the acceleration scale is
                // SCALE0_1.
                long accelDecelLimit = SpeedRangeValidationUtils.MIN_ACCELERATION_PRODUCT;
                if (configurationWizardModel.getAccelerationScale() == AccelarationScaleEnum.SCALE0_1) {
                    accelDecelLimit = 19150;
                }
                long accelarationFactor =
                    SpeedRangeValidationUtils.calculateValidAccelarationFactor(configurationWizardModel.getMicroStepping().getSteps(),
                        configurationWizardModel.getStepCount());

                // The product of the factor and the chosen accel must reach the limit for the
                // value to stand.
                long minAccel = accelarationFactor * configurationWizardModel.getAccel();
                LOGGER.info("The calculated minAccel: {}", minAccel);
                if (minAccel < accelDecelLimit) {
                    // Integer division plus one gives the smallest value whose product exceeds the
                    // limit: with limit 19150 and factor 100, 19150 / 100 + 1 = 192, and 192 * 100
                    // = 19200.
                    long correctedValue = (accelDecelLimit / accelarationFactor) + 1;

                    configurationWizardModel.setAccel((int) correctedValue);

                    // A correction is only a warning, since the model already holds the adjusted
                    // value.
                    support.addWarning("accel", "invalid_value_corrected");
                }

                // The model then applies its own accel rules, writing any corrected value through
                // the setter; a rejection is reported as a warning.
                try {
                    // generate a correction for Accel
                    configurationWizardModel.checkValidConfigurationValues(
                        "accel", () -> configurationWizardModel.getAccel(),
                        correctedValue -> configurationWizardModel.setAccel(correctedValue));
                }
                catch (InvalidConfigurationException e) {
                    LOGGER.warn("Validate accel value failed.", e);
                    // TODO adjust the max value value
                    support.addWarning("accel", "invalid_value_corrected");
                }

                // Deceleration goes through the same limit check and correction as acceleration,
                // using the same factor.
                long minDecel = accelarationFactor * configurationWizardModel.getDecel();
                LOGGER.info("The calculated minDecel: {}", minDecel);
                if (minDecel < accelDecelLimit) {
                    long correctedValue = (accelDecelLimit / accelarationFactor) + 1;
                    configurationWizardModel.setDecel((int) correctedValue);

                    support.addWarning("decel", "invalid_value_corrected");
                }

                // Same model-side check as for accel, writing any correction through setDecel.
                try {
                    // generate a correction for Decel
                    configurationWizardModel.checkValidConfigurationValues(
                        "decel", () -> configurationWizardModel.getDecel(),
                        correctedValue -> configurationWizardModel.setDecel(correctedValue));
                }
                catch (InvalidConfigurationException e) {
                    LOGGER.warn("Validate decel value failed.", e);

                    // TODO adjust the max value value
                    support.addWarning("decel", "invalid_value_corrected");
                }
            }
            catch (Exception ex) {
                // Any exception in the acceleration and deceleration block is reported as a speed
                // error, not against accel or decel.
                LOGGER.warn("Validation of speed value failed", ex);

                // TODO adjust the max value value
                support.addError("speed", "invalid_value");
            }
        }

        // The result gathers every error and warning added above in one ValidationResult.
        ValidationResult validationResult = support.getResult();
        LOGGER.info("Prepared validationResult: {}", validationResult);
        return validationResult;
    }

    /**
     * Setting the result updates the feedback icons and, through the connector set up in
     * initPanel, the step's validity.
     */
    protected void triggerValidation() {
        ValidationResult validationResult = validate();
        motorCharacteristicsValidationModel.setResult(validationResult);
    }

    @Override
    public void update() {
        LOGGER.info("update is called.");
        super.update();

        updateGearingComponents();
    }

    /**
     * Enables the ratio and backlash components only when the model's Gearing has key "yes"; a
     * null Gearing or "no" disables all five, and validation always runs afterwards.
     */
    private void updateGearingComponents() {
        // update the enabled state of the gearing components
        if (configurationWizardModel.getGearing() != null
            && "yes".equals(configurationWizardModel.getGearing().getKey())) {
            gearRatioLabel.setEnabled(true);
            textGearRatioPrimary.setEnabled(true);
            textGearRatioSecondary.setEnabled(true);

            textBackLash.setEnabled(true);
            backLashLabel.setEnabled(true);
        }
        else {
            gearRatioLabel.setEnabled(false);
            textGearRatioPrimary.setEnabled(false);
            textGearRatioSecondary.setEnabled(false);

            textBackLash.setEnabled(false);
            backLashLabel.setEnabled(false);
        }

        triggerValidation();
    }

    /**
     * A cell renderer for correct gears text in microsteps
     */
    private class MicroStepsCellRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        /**
         * Maps each MicroStepsEnum key to its localized label, filled once in the constructor so
         * rendering needs no resource lookups.
         */
        private Map<String, String> labelMap = new HashMap<String, String>();

        public MicroStepsCellRenderer() {
            for (MicroStepsEnum microStepEnum : MicroStepsEnum.values()) {
                String label = Resources.getString(MicroStepsEnum.class, microStepEnum.getKey());
                labelMap.put(microStepEnum.getKey(), label);
            }
        }

        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
            final boolean isSelected, final boolean cellHasFocus) {
            // The superclass call supplies the selection colors and font; only the text is
            // replaced below.
            JLabel renderer =
                (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Any value that is not a MicroStepsEnum, such as null when nothing is selected, shows
            // empty text instead of its string form.
            if (value instanceof MicroStepsEnum) {
                MicroStepsEnum microStepEnum = (MicroStepsEnum) value;

                renderer.setText(labelMap.get(microStepEnum.getKey()));
            }
            else {
                renderer.setText(null);
            }

            return renderer;
        }
    }

}
