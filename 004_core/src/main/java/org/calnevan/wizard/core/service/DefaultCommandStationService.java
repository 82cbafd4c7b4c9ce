package org.calnevan.wizard.core.service;

import java.util.BitSet;

import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.CsQueryTypeEnum;
import org.calnevan.jbidibc.messages.enums.TimeBaseUnitEnum;
import org.calnevan.jbidibc.messages.enums.TimingControlEnum;
import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.ConversionUtils;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sends the commands of a command station node on its connection (the data as MessageTypes describes it).
 */
@Service
public class DefaultCommandStationService implements CommandStationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCommandStationService.class);

    private final ConnectionService connectionService;

    public DefaultCommandStationService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void setSpeed(String connectionId, CommandStationNodeInterface node, int locoAddress,
        SpeedSteps speedSteps, Integer speed, DirectionStatus direction, BitSet activeFunctions, BitSet functions,
        Context context) {
        LOGGER.info("Drive loco: {}, speedSteps: {}, speed: {}, direction: {}, activeFunctions: {}, functions: {}",
            locoAddress, speedSteps, speed, direction, activeFunctions, functions);
        int activeBits = speed != null ? 0x01 : 0x00;
        for (int group = 0; group < 5; group++) {
            activeBits |= activeFunctions != null && activeFunctions.get(group) ? 1 << (group + 1) : 0;
        }
        int speedByte = (direction == DirectionStatus.FORWARD ? 0x80 : 0x00) | (speed != null ? speed & 0x7F : 0);
        byte[] functionBytes = ConversionUtils.convertFunctions(functions);
        send(connectionId, node, MessageTypes.MSG_CS_DRIVE, (byte) locoAddress, (byte) (locoAddress >> 8),
            (byte) speedSteps.getType().getCode(), (byte) activeBits, (byte) speedByte, functionBytes[0],
            functionBytes[1], functionBytes[2], functionBytes[3]);
    }

    @Override
    public void setDccAccessory(String connectionId, CommandStationNodeInterface node, AddressData dccAddress,
        int aspect, int switchTime, TimeBaseUnitEnum timeBaseUnit, TimingControlEnum timingControl) {
        LOGGER.info("Switch DCC accessory: {}, aspect: {}, switchTime: {} x {}, {}", dccAddress, aspect, switchTime,
            timeBaseUnit, timingControl);
        int address = dccAddress.getAddress();
        send(connectionId, node, MessageTypes.MSG_CS_ACCESSORY, (byte) address, (byte) (address >> 8), (byte) aspect,
            (byte) switchTime);
    }

    @Override
    public void setCommandStationState(String connectionId, CommandStationNodeInterface node,
        CommandStationStatus commandStationStatus) {
        LOGGER.info("Set the command station state: {}", commandStationStatus);
        send(connectionId, node, MessageTypes.MSG_CS_SET_STATE,
            (byte) CommandStationState.valueOf(commandStationStatus.name()).ordinal());
    }

    @Override
    public void queryCommandStationValue(String connectionId, CommandStationNodeInterface node,
        CsQueryTypeEnum csQueryType, Integer locoAddress) {
        int address = locoAddress != null ? locoAddress : 0;
        send(connectionId, node, MessageTypes.MSG_CS_QUERY, (byte) csQueryType.getCode(), (byte) address,
            (byte) (address >> 8));
    }

    private void send(String connectionId, CommandStationNodeInterface node, int type, byte... data) {
        connectionService.find(connectionId).sendMessage(node.getNode().getAddr(), type, data);
    }
}
