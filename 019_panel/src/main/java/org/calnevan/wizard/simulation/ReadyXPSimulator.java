package org.calnevan.wizard.simulation;

import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;

/**
 * The simulated ReadyXP node, with 8 accessories and 8 switch outputs.
 */
@CalnevanNodeSimulator(vid = "13", pid = "128")
public class ReadyXPSimulator extends AbstractSimulator {

    public ReadyXPSimulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "ReadyXP");
        addFeature(FeatureEnum.FEATURE_ACCESSORY_COUNT.getNumber(), 8);
        addFeature(FeatureEnum.FEATURE_CTRL_SWITCH_COUNT.getNumber(), 8);
    }
}
