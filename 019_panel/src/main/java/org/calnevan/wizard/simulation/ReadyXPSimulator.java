package org.calnevan.wizard.simulation;

import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;

/**
 * The simulated ReadyXP node.
 */
@CalnevanNodeSimulator(vid = "13", pid = "128")
public class ReadyXPSimulator extends AbstractSimulator {

    public ReadyXPSimulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "ReadyXP");
    }
}
