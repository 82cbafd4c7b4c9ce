/*
 * Tests the validation of StepMotorCharacteristicsPanel. Each test builds a model, wraps it in the
 * page with an empty callback, calls initPanel, and reads the message keys from the page's
 * validation result model. The page counts as valid only when there are no messages and
 * isStepValid is true.
 */
package org.calnevan.wizard.mvc.stepcontrol.view.wizard;

import static org.assertj.core.api.Assertions.assertThat;

import com.jgoodies.validation.ValidationResult;

import org.calnevan.wizard.mvc.stepcontrol.model.ConfigurationWizardModel;
import org.calnevan.wizard.mvc.stepcontrol.model.Gearing;
import org.calnevan.wizard.mvc.stepcontrol.model.MicroStepsEnum;
import org.calnevan.wizard.mvc.stepcontrol.model.MotorSizeType;
import org.junit.jupiter.api.Test;

class StepMotorCharacteristicsPanelTest {

    @Test
    void validationReportsMissingStepCountAndGearRatio() {
        ConfigurationWizardModel model = new ConfigurationWizardModel();
        model.setMotorSizeType(MotorSizeType.SIZE_42MM);
        model.setMicroStepping(MicroStepsEnum.STEP16);
        StepMotorCharacteristicsPanel page = new StepMotorCharacteristicsPanel(() -> { }, model);
        page.initPanel();
        page.update();

        // With no step count set, the step count is the only complaint, even though motor size and
        // micro stepping are set.
        assertThat(messageKeys(page)).containsExactly("validation.stepCount");
        assertThat(page.isStepValid()).isFalse();

        model.setStepCount(200);
        // Gearing "yes" without ratios reports both ratio keys in this order, and the step count
        // of 200 is now accepted. No update call was needed to see this.
        model.setGearing(new Gearing("yes"));
        assertThat(messageKeys(page)).containsExactly("validation.gearRatioPrimary", "validation.gearRatioSecondary");

        model.getGearing().setGearRatioPrimary(1);
        model.getGearing().setGearRatioSecondary(3);
        // Ratios 1 and 3 clear every message.
        assertThat(page.getValidationResultModel().getResult().isEmpty()).isTrue();
        assertThat(page.isStepValid()).isTrue();
    }

    @Test
    void modelValuesOfTheLargestMotorPassTheValidation() {
        ConfigurationWizardModel model = new ConfigurationWizardModel();
        // The 57 mm size with STEP1, 200 steps and no gearing set raises no message.
        model.setMotorSizeType(MotorSizeType.SIZE_57MM);
        model.setMicroStepping(MicroStepsEnum.STEP1);
        model.setStepCount(200);
        StepMotorCharacteristicsPanel page = new StepMotorCharacteristicsPanel(() -> { }, model);
        page.initPanel();
        page.update();

        assertThat(page.getValidationResultModel().getResult().getMessages()).isEmpty();
        assertThat(page.isStepValid()).isTrue();
    }

    @Test
    void stepCountOutsideFourTo16384IsRejected() {
        ConfigurationWizardModel model = new ConfigurationWizardModel();
        model.setMotorSizeType(MotorSizeType.SIZE_42MM);
        model.setMicroStepping(MicroStepsEnum.STEP16);
        StepMotorCharacteristicsPanel page = new StepMotorCharacteristicsPanel(() -> { }, model);
        page.initPanel();

        // Without any update call, setting the step count alone has to revalidate the page.
        model.setStepCount(2);
        assertThat(messageKeys(page)).containsExactly("validation.stepCount");
        model.setStepCount(20000);
        // Both 2 and 20000 lie outside the range named in the test, and each yields only the
        // stepCount key.
        assertThat(messageKeys(page)).containsExactly("validation.stepCount");
        assertThat(page.isStepValid()).isFalse();
    }

    private static Object[] messageKeys(StepMotorCharacteristicsPanel page) {
        ValidationResult result = page.getValidationResultModel().getResult();
        // Keys are kept in the result's order, so containsExactly also checks their order.
        return result.getMessages().stream().map(message -> message.key()).toArray();
    }
}
