/*
 * Outbound side of the Z21 integration, through which callers push command station and booster
 * state, loco drive and function changes, and DCC accessory aspects.
 */
package org.calnevan.wizard.integration.core.z21lan;

import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;

public interface Z21Integration {
    /**
     * This takes the jbidibc CommandStationState enum, whereas SocketReceiver takes the
     * CommandStationStatus model type.
     */
    void publishCommandStationState(CommandStationState commandStationState);
    void publishBoosterState(BoosterStatus boosterStatus);
    void publishLocoDrive(Integer locoAddress, SpeedSteps speedSteps, DirectionStatus direction, Integer speed);
    void publishLocoFunction(Integer locoAddress, SpeedSteps speedSteps, DirectionStatus direction,
                             int functionIndex, boolean functionStatus);
    void publishDccAccessory(int accessoryAddress, int aspect);
}
