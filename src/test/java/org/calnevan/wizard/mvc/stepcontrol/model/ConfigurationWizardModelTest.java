/*
 * Checks getTotalStepCount on worked numbers. 200 steps at STEP16 give 3200, gearing 1 to 3 gives
 * 9600, and changing the secondary ratio to 5 gives 16000.
 */
package org.calnevan.wizard.mvc.stepcontrol.model;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ConfigurationWizardModelTest {

    @Test
    void totalStepCountFromStepsGearingAndMicroStepping() {
        ConfigurationWizardModel model = new ConfigurationWizardModel();
        model.setStepCount(200);
        model.setMicroStepping(MicroStepsEnum.STEP16);
        assertThat(model.getTotalStepCount()).isEqualTo(3200L);

        Gearing gearing = new Gearing("yes");
        gearing.setGearRatioPrimary(1);
        gearing.setGearRatioSecondary(3);
        model.setGearing(gearing);
        assertThat(model.getTotalStepCount()).isEqualTo(9600L);

        // the page triggers the update when a gear ratio of the gearing changes
        gearing.setGearRatioSecondary(5);
        // The ratio was changed on the Gearing object and not through a model setter, so the total
        // is recomputed by this explicit call.
        model.triggerUpdateTotalSteps();
        assertThat(model.getTotalStepCount()).isEqualTo(16000L);
    }
}
