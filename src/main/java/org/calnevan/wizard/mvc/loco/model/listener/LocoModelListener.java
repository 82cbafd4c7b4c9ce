/*
 * Callbacks for changes to a loco's direction, function states, speed steps, energy and binary
 * states, plus a request to clear the loco.
 */
package org.calnevan.wizard.mvc.loco.model.listener;

import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;

public interface LocoModelListener {

    void directionChanged(DirectionStatus directionStatus);

    /**
     * Reports the new on or off state of the function at the given index.
     */
    void functionChanged(int functionIndex, boolean on);

    void speedStepsChanged(SpeedSteps speedSteps);

    void dynStateEnergyChanged(int dynStateEnergy);

    void binaryStateChanged(int binaryStateFunctionNumber, boolean on);

    /**
     * ask to clear the loco
     */
    void triggerClearLoco();
}
