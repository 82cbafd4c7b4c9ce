/*
 * A bean with bound properties behind the wizard pages. Each setter stores its value, recomputes
 * what depends on it, and fires its own change last. Step count and micro-stepping feed both the
 * total step count and the motion values, gearing feeds only the total, and motor size feeds only
 * the motion values. Derived values are written through their own setters, so each one fires a
 * change event too. Whenever an input changes and all inputs are present, the computed speed,
 * acceleration and deceleration overwrite whatever was set before.
 */
package org.calnevan.wizard.mvc.stepcontrol.model;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.jgoodies.binding.beans.Model;

import org.calnevan.wizard.mvc.stepcontrol.view.SpeedRangeValidationUtils;

/**
 * The values of the step-control configuration wizard. Motor size, step count, gearing and micro-stepping are
 * entered; the scales, speed, acceleration, deceleration and the total step count are computed from them before the
 * change of an entered value is fired.
 */
public class ConfigurationWizardModel extends Model {
    /**
     * The wizard controller deep-copies this model with SerializationUtils.clone, so the model and
     * every field type must stay serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The highest value of speed, acceleration and deceleration (16 bit).
     */
    public static final int MAX_VALUE = 0xFFFF;

    private MotorSizeType motorSizeType;

    private Integer stepCount;

    /**
     * Starts with the key "no", so gearing is left out of the total until a gearing with the key
     * "yes" is set.
     */
    private Gearing gearing = new Gearing("no");

    private MicroStepsEnum microStepping;

    /**
     * Starts coarse until updateMotionValues picks a scale from the inputs.
     */
    private MovementScaleEnum speedScale = MovementScaleEnum.scale1;

    private AccelarationScaleEnum accelerationScale = AccelarationScaleEnum.SCALE1;

    /**
     * Null until the motion values are first computed or set by hand.
     */
    private Integer speed;

    private Integer accel;

    private Integer decel;

    private Long totalStepCount;

    public MotorSizeType getMotorSizeType() {
        return motorSizeType;
    }

    public void setMotorSizeType(MotorSizeType motorSizeType) {
        MotorSizeType oldValue = this.motorSizeType;
        this.motorSizeType = motorSizeType;
        // Recomputes before firing, so listeners of motorSizeType already see the new scales,
        // speed and acceleration.
        updateMotionValues();
        firePropertyChange("motorSizeType", oldValue, motorSizeType);
    }

    public Integer getStepCount() {
        return stepCount;
    }

    public void setStepCount(Integer stepCount) {
        Integer oldValue = this.stepCount;
        this.stepCount = stepCount;
        // The total comes first and the motion values second, both before the event for stepCount
        // itself.
        triggerUpdateTotalSteps();
        updateMotionValues();
        firePropertyChange("stepCount", oldValue, stepCount);
    }

    public Gearing getGearing() {
        return gearing;
    }

    public void setGearing(Gearing gearing) {
        Gearing oldValue = this.gearing;
        this.gearing = gearing;
        // Gearing changes only the total; speed and acceleration stay as they were.
        triggerUpdateTotalSteps();
        firePropertyChange("gearing", oldValue, gearing);
    }

    public MicroStepsEnum getMicroStepping() {
        return microStepping;
    }

    public void setMicroStepping(MicroStepsEnum microStepping) {
        MicroStepsEnum oldValue = this.microStepping;
        this.microStepping = microStepping;
        triggerUpdateTotalSteps();
        updateMotionValues();
        firePropertyChange("microStepping", oldValue, microStepping);
    }

    public MovementScaleEnum getSpeedScale() {
        return speedScale;
    }

    public void setSpeedScale(MovementScaleEnum speedScale) {
        MovementScaleEnum oldValue = this.speedScale;
        this.speedScale = speedScale;
        // Setting a scale by hand does not rescale the speed or acceleration values already held.
        firePropertyChange("speedScale", oldValue, speedScale);
    }

    public AccelarationScaleEnum getAccelerationScale() {
        return accelerationScale;
    }

    public void setAccelerationScale(AccelarationScaleEnum accelerationScale) {
        AccelarationScaleEnum oldValue = this.accelerationScale;
        this.accelerationScale = accelerationScale;
        firePropertyChange("accelerationScale", oldValue, accelerationScale);
    }

    public Integer getSpeed() {
        return speed;
    }

    public void setSpeed(Integer speed) {
        Integer oldValue = this.speed;
        this.speed = speed;
        firePropertyChange("speed", oldValue, speed);
    }

    public Integer getAccel() {
        return accel;
    }

    public void setAccel(Integer accel) {
        Integer oldValue = this.accel;
        this.accel = accel;
        firePropertyChange("accel", oldValue, accel);
    }

    public Integer getDecel() {
        return decel;
    }

    public void setDecel(Integer decel) {
        Integer oldValue = this.decel;
        this.decel = decel;
        firePropertyChange("decel", oldValue, decel);
    }

    public Long getTotalStepCount() {
        return totalStepCount;
    }

    public void setTotalStepCount(Long totalStepCount) {
        Long oldValue = this.totalStepCount;
        this.totalStepCount = totalStepCount;
        firePropertyChange("totalStepCount", oldValue, totalStepCount);
    }

    /**
     * Computes the total step count: step count times micro steps, with gearing "yes" times secondary / primary.
     */
    public void triggerUpdateTotalSteps() {
        // A missing step count or micro-stepping clears the total instead of leaving an old one.
        if (stepCount == null || microStepping == null) {
            setTotalStepCount(null);
            return;
        }
        // Casts to long before multiplying, so the product of two large values does not overflow
        // int.
        long total = (long) stepCount * microStepping.getSteps();
        // The gear ratio applies only with the key "yes", a positive primary and a present
        // secondary; otherwise the total stays steps times micro steps, and the positive check
        // also keeps the division below from dividing by zero.
        if (gearing != null && "yes".equals(gearing.getKey()) && gearing.getGearRatioPrimary() != null
            && gearing.getGearRatioPrimary() > 0 && gearing.getGearRatioSecondary() != null) {
            // Multiplies before dividing, so integer division truncates only once; for example,
            // 200 steps with 16 micro steps and ratio 3:2 gives 3200 * 3 / 2 = 4800.
            total = total * gearing.getGearRatioSecondary() / gearing.getGearRatioPrimary();
        }
        setTotalStepCount(total);
    }

    /**
     * Checks that the value is given and at most {@link #MAX_VALUE}; a higher value is set to the maximum.
     *
     * @throws InvalidConfigurationException if the value is missing or was corrected
     */
    public void checkValidConfigurationValues(String name, Supplier<Integer> getter, Consumer<Integer> setter)
        throws InvalidConfigurationException {
        // Only null and values above MAX_VALUE are rejected; negative values pass unchanged.
        Integer value = getter.get();
        if (value == null) {
            throw new InvalidConfigurationException("No value for " + name);
        }
        if (value > MAX_VALUE) {
            // Clamps first and throws after, so a caller catching the exception finds the model
            // already holding the corrected value; for example, 70000 becomes 65535.
            setter.accept(MAX_VALUE);
            throw new InvalidConfigurationException("The value of " + name + " was corrected to " + MAX_VALUE);
        }
    }

    /**
     * Sets the scales, speed, acceleration and deceleration for the motor size, step count and micro-stepping: the
     * speed is kept in 0.1 rpm while it fits {@link #MAX_VALUE}, and is the motor's speed limited to the highest
     * speed the step generator drives; acceleration and deceleration are the motor's, at least the least value the
     * step generator drives.
     */
    private void updateMotionValues() {
        // Without all inputs, or with a step count below 1, the motion values keep what they had.
        if (motorSizeType == null || stepCount == null || stepCount < 1 || microStepping == null) {
            return;
        }
        // Probes with the fine scale: if the highest valid speed in 0.1 units fits in 16 bits,
        // both scales switch to fine, otherwise both go coarse.
        long maxSpeedFine = SpeedRangeValidationUtils.calculateValidMaxSpeed(microStepping.getSteps(), stepCount,
            MovementScaleEnum.scale0_1);
        boolean fine = maxSpeedFine <= MAX_VALUE;
        // These scale setters fire their change events here, before the speed is set.
        setSpeedScale(fine ? MovementScaleEnum.scale0_1 : MovementScaleEnum.scale1);
        setAccelerationScale(fine ? AccelarationScaleEnum.SCALE0_1 : AccelarationScaleEnum.SCALE1);

        // Reads the speedScale field just set, so this limit is in the unit that was chosen.
        long maxSpeed =
            SpeedRangeValidationUtils.calculateValidMaxSpeed(microStepping.getSteps(), stepCount, speedScale);
        // In fine scale the motor speed is multiplied by 10, then capped by the generator limit
        // and by MAX_VALUE; for example, a motor speed of 300 gives 3000 unless the limit is
        // lower, and the long cast keeps the multiplication from overflowing.
        setSpeed((int) Math.min(Math.min((long) motorSizeType.getSpeed() * (fine ? 10 : 1), maxSpeed), MAX_VALUE));
        // Acceleration is at least the generator's minimum for the chosen acceleration scale;
        // unlike speed, the motor value is neither multiplied by 10 nor capped at MAX_VALUE.
        int accelaration = (int) Math.max(motorSizeType.getAccel(), SpeedRangeValidationUtils
            .calculateMinAccelaration(microStepping.getSteps(), stepCount, accelerationScale));
        setAccel(accelaration);
        // Deceleration always gets the same value as acceleration.
        setDecel(accelaration);
    }
}
