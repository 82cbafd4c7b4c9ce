/*
 * Turns command station actions into messages for the node at a given address: changing and
 * querying the state, driving a loco, switching a DCC accessory and querying values. All the state
 * methods go through setState, which calls request with MSG_CS_STATE as the expected answer. The
 * drive, accessory and query messages go out through send, and no answer is read here. Addresses
 * of more than one byte are sent low byte first.
 */
package org.calnevan.wizard.core.service.node;

import java.util.BitSet;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.enums.CsQueryTypeEnum;
import org.calnevan.jbidibc.messages.enums.TimeBaseUnitEnum;
import org.calnevan.jbidibc.messages.enums.TimingControlEnum;
import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.ConversionUtils;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DefaultCommandStationService extends AbstractNodeRequestService implements CommandStationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCommandStationService.class);

    public DefaultCommandStationService(ConnectionService connectionService) {
        super(connectionService);
    }

    @Override
    public void setCommandStationState(String connectionId, NodeAddress nodeAddress, CommandStationStatus status) {
        setState(connectionId, nodeAddress.getAddress(), status);
    }

    @Override
    public void setCommandStationState(String connectionId, CommandStationNodeInterface node,
        CommandStationStatus status) {
        setState(connectionId, node.getNode().getAddr(), status);
    }

    @Override
    public void queryCommandStationState(String connectionId, NodeAddress nodeAddress) {
        // A query is a state change with the QUERY status, so it takes the same path and its
        // answer reaches the node the same way.
        setState(connectionId, nodeAddress.getAddress(), CommandStationStatus.QUERY);
    }

    private void setState(String connectionId, byte[] addr, CommandStationStatus status) {
        LOGGER.info("Set the command station state: {}", status);
        // the connection gives the answered state to the node
        request(connectionId, addr, MessageTypes.MSG_CS_SET_STATE, MessageTypes.MSG_CS_STATE,
            status.getCommandStationState().getType());
    }

    @Override
    public void setSpeed(String connectionId, CommandStationNodeInterface node, int address, SpeedSteps speedSteps,
        Integer speed, DirectionStatus direction, BitSet activeFunctions, BitSet functions, Context context) {
        LOGGER.info("Drive the loco: {}, speedSteps: {}, speed: {}, direction: {}, activeFunctions: {}, functions: {}",
            address, speedSteps, speed, direction, activeFunctions, functions);
        // Bit 0 means a speed is given, and bits 1 to 7 stand for function groups 0 to 6. Example:
        // speed 10 with groups 0 and 2 active gives 1 | 2 | 8 = 11.
        int outputActive = speed != null ? 1 : 0;
        for (int group = 0; activeFunctions != null && group < 7; group++) {
            outputActive |= activeFunctions.get(group) ? 1 << (group + 1) : 0;
        }
        // The speed keeps its low 7 bits, and bit 7 means forward; a null speed sends 0. Example:
        // speed 50 forward gives 0x32 | 0x80 = 0xB2, and backward gives 0x32.
        int speedValue = (speed != null ? speed & 0x7F : 0) | (direction == DirectionStatus.FORWARD ? 0x80 : 0);
        byte[] functionBytes = ConversionUtils.convertFunctions(functions);
        // The loco address goes low byte first, so 1234 (0x04D2) is sent as 0xD2, 0x04. Without
        // speed steps DCC128 is sent, followed by the four function bytes.
        send(connectionId, node.getNode().getAddr(), MessageTypes.MSG_CS_DRIVE, (byte) address, (byte) (address >> 8),
            (byte) (speedSteps != null ? speedSteps : SpeedSteps.DCC128).getType().getCode(), (byte) outputActive,
            (byte) speedValue, functionBytes[0], functionBytes[1], functionBytes[2], functionBytes[3]);
    }

    @Override
    public void setDccAccessory(String connectionId, CommandStationNodeInterface node, AddressData address,
        int aspect, int switchTime, TimeBaseUnitEnum timeBaseUnit, TimingControlEnum timingControl) {
        LOGGER.info("Switch the DCC accessory: {}, aspect: {}", address, aspect);
        // Bit 7 is set for OUTPUT_UNIT timing, 0x20 is always set, and the aspect keeps its low 5
        // bits. Example: aspect 1 without OUTPUT_UNIT gives 0x21.
        int control = (timingControl == TimingControlEnum.OUTPUT_UNIT ? 0x80 : 0) | 0x20 | (aspect & 0x1F);
        // Bit 7 selects the one-second base and the low 7 bits hold the time. Example: 5 with
        // UNIT_1S gives 0x85, and with any other base 0x05.
        int time = (timeBaseUnit == TimeBaseUnitEnum.UNIT_1S ? 0x80 : 0) | (switchTime & 0x7F);
        send(connectionId, node.getNode().getAddr(), MessageTypes.MSG_CS_ACCESSORY, (byte) address.getAddress(),
            (byte) (address.getAddress() >> 8), (byte) control, (byte) time);
    }

    @Override
    public void queryCommandStationValue(String connectionId, CommandStationNodeInterface node,
        CsQueryTypeEnum queryType, Integer locoAddress) {
        LOGGER.info("Query the command station: {}, locoAddress: {}", queryType, locoAddress);
        // Without a loco address, 0 is sent in both address bytes.
        int address = locoAddress != null ? locoAddress : 0;
        send(connectionId, node.getNode().getAddr(), MessageTypes.MSG_CS_QUERY, queryType.getType(), (byte) address,
            (byte) (address >> 8));
    }
}
