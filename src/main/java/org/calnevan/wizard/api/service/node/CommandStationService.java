package org.calnevan.wizard.api.service.node;

import java.util.BitSet;

import org.calnevan.api.json.types.NodeAddress;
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
 * The requests to the command stations of a connection. A request that the node does not answer in time throws an
 * unchecked exception.
 */
public interface CommandStationService {

    /**
     * Sets the state and waits for the state the command station answers, which its node takes.
     */
    void setCommandStationState(String connectionId, NodeAddress nodeAddress, CommandStationStatus status);

    /**
     * Sets the state and waits for the state the command station answers, which its node takes.
     */
    void setCommandStationState(String connectionId, CommandStationNodeInterface node, CommandStationStatus status);

    /**
     * Queries the state; the node takes the answer.
     */
    void queryCommandStationState(String connectionId, NodeAddress nodeAddress);

    /**
     * Sends a drive command for a loco.
     *
     * @param speed
     *            the speed step, {@code null} to leave the speed
     * @param activeFunctions
     *            the function groups that the command sets (bit n: group n), {@code null} for none
     * @param functions
     *            the states of the functions (bit n: Fn), {@code null} for none
     */
    void setSpeed(String connectionId, CommandStationNodeInterface node, int address, SpeedSteps speedSteps,
        Integer speed, DirectionStatus direction, BitSet activeFunctions, BitSet functions, Context context);

    /**
     * Sends a command to a DCC accessory decoder.
     */
    void setDccAccessory(String connectionId, CommandStationNodeInterface node, AddressData address, int aspect,
        int switchTime, TimeBaseUnitEnum timeBaseUnit, TimingControlEnum timingControl);

    /**
     * Sends a query to the command station; it answers with messages that come as message events.
     *
     * @param locoAddress
     *            the loco the query is about, {@code null} for all
     */
    void queryCommandStationValue(String connectionId, CommandStationNodeInterface node, CsQueryTypeEnum queryType,
        Integer locoAddress);
}
