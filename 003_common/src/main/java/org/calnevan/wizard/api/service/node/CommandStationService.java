package org.calnevan.wizard.api.service.node;

import java.util.BitSet;

import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.enums.CsQueryTypeEnum;
import org.calnevan.jbidibc.messages.enums.TimeBaseUnitEnum;
import org.calnevan.jbidibc.messages.enums.TimingControlEnum;
import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;

/**
 * Sends the commands of a command station node.
 */
public interface CommandStationService {

    /**
     * Drives a loco.
     *
     * @param speed the speed on the scale of 126 steps, {@code null} to leave speed and direction
     * @param activeFunctions bit n set: function group n (F0-F4, F5-F8, F9-F12, F13-F20, F21-F28) is sent
     * @param functions bit n is function Fn
     */
    void setSpeed(String connectionId, CommandStationNodeInterface node, int locoAddress, SpeedSteps speedSteps,
        Integer speed, DirectionStatus direction, BitSet activeFunctions, BitSet functions, Context context);

    /**
     * Switches a DCC accessory.
     */
    void setDccAccessory(String connectionId, CommandStationNodeInterface node, AddressData dccAddress, int aspect,
        int switchTime, TimeBaseUnitEnum timeBaseUnit, TimingControlEnum timingControl);

    void setCommandStationState(String connectionId, CommandStationNodeInterface node,
        CommandStationStatus commandStationStatus);

    /**
     * Asks the command station for values, e.g. its loco list; the answers arrive as message events.
     *
     * @param locoAddress the loco, {@code null} for all
     */
    void queryCommandStationValue(String connectionId, CommandStationNodeInterface node, CsQueryTypeEnum csQueryType,
        Integer locoAddress);
}
