package org.calnevan.wizard.simulation;

import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;

/**
 * The simulated ReadyServo8 node: 8 servos, 8 inputs, 8 switch outputs and 8 accessories.
 */
@CalnevanNodeSimulator(vid = "13", pid = "121")
public class ReadyServo8Simulator extends AbstractSimulator {

    public static final int FEATURE_INPUT_COUNT = 50;

    public static final int FEATURE_SWITCH_COUNT = 52;

    public ReadyServo8Simulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "ReadyServo8");
        addFeature(FEATURE_INPUT_COUNT, 8);
        addFeature(FEATURE_SWITCH_COUNT, 8);
        addFeature(FeatureEnum.FEATURE_ACCESSORY_COUNT.getNumber(), 8);
    }
}
