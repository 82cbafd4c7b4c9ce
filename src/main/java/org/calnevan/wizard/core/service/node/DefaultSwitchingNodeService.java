/*
 * Serves switching nodes: accessories, port outputs, reading all ports and writing port
 * configuration. Accessory and output changes call request with the expected answer type. The port
 * queries collect a run of MSG_LC_STAT answers that ends with MSG_LC_NA. queryAllMacros and
 * queryAllAccessories return the lists kept on the node found by findNode, so they show the model
 * as the connection has filled it. Port bytes follow either the type model (type, number) or the
 * flat model (number in two bytes, low first).
 */
package org.calnevan.wizard.core.service.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.jbidibc.messages.AccessoryState;
import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.jbidibc.messages.LcConfigX;
import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.enums.SwitchPortEnum;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.port.PortConfigValue;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.Macro;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.SwitchingNodeInterface;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.model.ports.GenericPort;
import org.calnevan.wizard.model.ports.InputPort;
import org.calnevan.wizard.model.ports.Port;
import org.calnevan.wizard.model.ports.ServoPort;
import org.calnevan.wizard.model.ports.SwitchPort;
import org.calnevan.wizard.model.status.InputPortStatus;
import org.calnevan.wizard.model.status.SwitchPortStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DefaultSwitchingNodeService extends AbstractNodeRequestService implements SwitchingNodeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSwitchingNodeService.class);

    public DefaultSwitchingNodeService(ConnectionService connectionService) {
        super(connectionService);
    }

    @Override
    public void setAccessoryAspect(String connectionId, SwitchingNodeInterface node, Accessory accessory, int aspect) {
        LOGGER.info("Set the accessory: {}, aspect: {}", accessory, aspect);
        // the connection gives the answered state to the accessory of the node, here it goes to the one given too
        byte[] answer = request(connectionId, node.getNode().getAddr(), MessageTypes.MSG_ACCESSORY_SET,
            MessageTypes.MSG_ACCESSORY_STATE, accessory.getId().byteValue(), (byte) aspect).getData();
        // The answer is stored as the state of the accessory passed in, so the caller sees it even
        // when that object is not the one the node holds.
        accessory.setAccessoryState(new AccessoryState(answer));
    }

    @Override
    public List<Accessory> queryAllAccessories(String connectionId, NodeAddress nodeAddress) {
        NodeInterface node = findNode(connectionId, nodeAddress.getAddress());
        // One request per accessory, and each waits for its MSG_ACCESSORY_STATE before the next is
        // sent. The answers are not read here; the list returned is the node's own accessories.
        for (Accessory accessory : node.getAccessories()) {
            request(connectionId, node.getAddr(), MessageTypes.MSG_ACCESSORY_GET, MessageTypes.MSG_ACCESSORY_STATE,
                accessory.getId().byteValue());
        }
        return node.getAccessories();
    }

    /**
     * Sets switch ports and servo ports (the position); other ports are refused.
     */
    @Override
    public void setPortStatus(String connectionId, NodeAddress nodeAddress, Port<?> port) {
        LOGGER.info("Set the port status: {}", port);
        byte value;
        // A SwitchPortStatus takes precedence even on a servo port. A servo port with a null
        // status is refused.
        if (port.getStatus() instanceof SwitchPortStatus) {
            value = ((SwitchPortStatus) port.getStatus()).getType().getType();
        }
        else if (port instanceof ServoPort && port.getStatus() != null) {
            // The servo position is its value cut to one byte, so 200 is sent as 0xC8.
            value = (byte) ((ServoPort) port).getValue().intValue();
        }
        else {
            throw new IllegalArgumentException("The port type is not supported: " + port);
        }
        // The data is port type, port number as one byte, then the value. The predicate is false,
        // so the single answer is either MSG_LC_STAT or MSG_LC_NA.
        CalnevanMessageInterface answer = request(connectionId, nodeAddress.getAddress(), MessageTypes.MSG_LC_OUTPUT,
            new byte[] { port.getPortType().getType(), (byte) port.getId(), value },
            new int[] { MessageTypes.MSG_LC_STAT, MessageTypes.MSG_LC_NA }, message -> false).get(0);
        if (ByteUtils.getInt(answer.getType()) == MessageTypes.MSG_LC_NA) {
            // A missing port is only logged, and the caller gets no error.
            LOGGER.warn("The node does not have the port: {}, node: {}", port, nodeAddress);
        }
    }

    /**
     * Takes the switch and input ports of the answer; ports of other types are skipped.
     */
    @Override
    public List<Port<?>> queryAllPorts(String connectionId, NodeAddress nodeAddress) {
        List<Port<?>> ports = new ArrayList<>();
        // the node answers each port with its status and ends with "not available"
        for (CalnevanMessageInterface answer : request(connectionId, nodeAddress.getAddress(),
            MessageTypes.MSG_LC_PORT_QUERY_ALL, new byte[0],
            new int[] { MessageTypes.MSG_LC_STAT, MessageTypes.MSG_LC_NA },
            message -> ByteUtils.getInt(message.getType()) == MessageTypes.MSG_LC_STAT)) {
            // The predicate is true for MSG_LC_STAT and false for the closing MSG_LC_NA. Bytes 0
            // and 1 are the port and byte 2 is the status; the closing answer is wrapped too but
            // fails both branches below.
            CalnevanPort calnevanPort = new CalnevanPort(new byte[] { answer.getData()[0], answer.getData()[1] });
            if (ByteUtils.getInt(answer.getType()) == MessageTypes.MSG_LC_STAT
                && calnevanPort.getPortType() == LcOutputType.SWITCHPORT) {
                SwitchPort port = new SwitchPort();
                port.setId(calnevanPort.getPortNumber());
                port.setStatus(SwitchPortStatus.valueOf(SwitchPortEnum.valueOf(answer.getData()[2])));
                ports.add(port);
            }
            else if (ByteUtils.getInt(answer.getType()) == MessageTypes.MSG_LC_STAT
                && calnevanPort.getPortType() == LcOutputType.INPUTPORT) {
                InputPort port = new InputPort();
                port.setId(calnevanPort.getPortNumber());
                // Any non-zero input status counts as ON.
                port.setStatus(answer.getData()[2] != 0 ? InputPortStatus.ON : InputPortStatus.OFF);
                ports.add(port);
            }
        }
        LOGGER.info("The ports of node {}: {}", nodeAddress, ports);
        return ports;
    }

    /**
     * The port bytes of the answers carry the port number, low byte first.
     */
    @Override
    public List<GenericPort> queryAllGenericPorts(String connectionId, NodeAddress nodeAddress) {
        List<GenericPort> ports = new ArrayList<>();
        for (CalnevanMessageInterface answer : request(connectionId, nodeAddress.getAddress(),
            MessageTypes.MSG_LC_PORT_QUERY_ALL, new byte[0],
            new int[] { MessageTypes.MSG_LC_STAT, MessageTypes.MSG_LC_NA },
            message -> ByteUtils.getInt(message.getType()) == MessageTypes.MSG_LC_STAT)) {
            byte[] data = answer.getData();
            // The closing MSG_LC_NA is skipped, and the status byte is passed on raw, whatever the
            // port type. Example: data 0x05, 0x01 gives port 5 + 256 = 261.
            if (ByteUtils.getInt(answer.getType()) == MessageTypes.MSG_LC_STAT) {
                ports.add(GenericPort.builder().withPortNumber((data[0] & 0xFF) | ((data[1] & 0xFF) << 8))
                    .withPortStatus(data[2]).build());
            }
        }
        return ports;
    }

    @Override
    public List<Macro> queryAllMacros(String connectionId, NodeAddress nodeAddress) {
        // No request is sent: the node's stored macros are returned.
        return findNode(connectionId, nodeAddress.getAddress()).getMacros();
    }

    @Override
    public void setPortConfig(String connectionId, NodeAddress nodeAddress, LcOutputType portType, int portNumber,
        PortModelEnum portModel, Map<Byte, PortConfigValue<?>> portConfig) {
        NodeInterface node = findNode(connectionId, nodeAddress.getAddress());
        // When no model is given, the node's own model is used.
        PortModelEnum model = portModel != null ? portModel : PortModelEnum.getPortModel(node.getNode());
        // In the type model the bytes are the type, then the number cut to one byte. In the flat
        // model the number goes low byte first and the port type is unused, so 300 gives 0x2C,
        // 0x01.
        CalnevanPort port = new CalnevanPort(model == PortModelEnum.type
            ? new byte[] { portType.getType(), (byte) portNumber } : new byte[] { (byte) portNumber,
                (byte) (portNumber >> 8) });
        LOGGER.info("Set the port config, port: {}, portConfig: {}", port, portConfig);
        // The answer, MSG_LC_CONFIGX or MSG_LC_NA, is awaited but not read, so the node's stored
        // config is not changed here.
        request(connectionId, node.getAddr(), MessageTypes.MSG_LC_CONFIGX_SET,
            LcConfigX.getCodedPortConfig(null, new LcConfigX(port, portConfig), model),
            new int[] { MessageTypes.MSG_LC_CONFIGX, MessageTypes.MSG_LC_NA }, message -> false);
    }
}
