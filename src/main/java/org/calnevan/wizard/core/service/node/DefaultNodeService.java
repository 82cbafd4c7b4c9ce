/*
 * Sends requests that concern a whole node and maps the answers back: setting features, enabling
 * the node, reading all occupancy bits, writing strings, and reading or writing vendor CVs. Where
 * the stored model must change, the node is first looked up with findNode, and what the node
 * reported then overwrites that model, not what was asked for. Strings, CV names and CV values are
 * packed by lengthAndText as a length byte followed by US-ASCII text. CV answers are unpacked by
 * toVendorData in the same layout.
 */
package org.calnevan.wizard.core.service.node;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.jbidibc.core.InbandProtocolHandler;
import org.calnevan.jbidibc.core.node.ConfigurationVariable;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.VendorData;
import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.model.ports.FeedbackPort;
import org.calnevan.wizard.model.status.FeedbackPortStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DefaultNodeService extends AbstractNodeRequestService implements NodeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNodeService.class);

    public DefaultNodeService(ConnectionService connectionService) {
        super(connectionService);
    }

    @Override
    public void setFeatures(String connectionId, NodeAddress nodeAddress, List<Feature> features) {
        NodeInterface node = findNode(connectionId, nodeAddress.getAddress());
        // Features are sent and answered one at a time, and an empty list sends nothing.
        for (Feature feature : features) {
            // Type and value are each cast to one byte. The predicate is always false, so a single
            // answer is taken, either MSG_FEATURE or MSG_FEATURE_NA.
            CalnevanMessageInterface answer = request(connectionId, node.getAddr(), MessageTypes.MSG_FEATURE_SET,
                new byte[] { (byte) feature.getType(), (byte) feature.getValue() },
                new int[] { MessageTypes.MSG_FEATURE, MessageTypes.MSG_FEATURE_NA }, message -> false).get(0);
            if (ByteUtils.getInt(answer.getType()) == MessageTypes.MSG_FEATURE) {
                // The value stored is the one the node answered, which can differ from the one
                // requested. Masking with 0xFF keeps it in the range 0 to 255.
                node.getNode().setFeature(new Feature(answer.getData()[0] & 0xFF, answer.getData()[1] & 0xFF));
            }
            else {
                LOGGER.warn("The node does not have the feature: {}, node: {}", feature, node);
            }
        }
    }

    @Override
    public void enable(String connectionId, NodeAddress nodeAddress) {
        // Sent without waiting for an answer.
        send(connectionId, nodeAddress.getAddress(), MessageTypes.MSG_SYS_ENABLE);
    }

    /**
     * The node tells the number of its detectors by its feature; the states come in one answer, one bit each.
     */
    @Override
    public List<FeedbackPort> queryAllOccupancyPorts(String connectionId, NodeAddress nodeAddress) {
        NodeInterface node = findNode(connectionId, nodeAddress.getAddress());
        // A node without the FEATURE_BM_SIZE feature counts as having no detectors, so no request
        // goes out and the list comes back empty.
        int size = Objects.requireNonNullElse(
            Feature.getIntegerFeatureValue(node.getNode().getFeatures(), FeatureEnum.FEATURE_BM_SIZE), 0);
        List<FeedbackPort> ports = new ArrayList<>();
        if (size > 0) {
            byte[] answer = request(connectionId, node.getAddr(), MessageTypes.MSG_BM_GET_RANGE,
                MessageTypes.MSG_BM_MULTIPLE, (byte) 0, (byte) size).getData();
            for (int id = 0; id < size; id++) {
                FeedbackPort port = new FeedbackPort();
                port.setId(id);
                port.setEnabled(true);
                // Detector bits start at answer byte 2, eight to a byte, lowest bit first.
                // Example: detector 10 is bit 2 of answer[3].
                port.setStatus(((answer[2 + id / 8] >> (id % 8)) & 1) != 0 ? FeedbackPortStatus.OCCUPIED
                    : FeedbackPortStatus.FREE);
                ports.add(port);
            }
        }
        return ports;
    }

    @Override
    public void setNodeDetails(String connectionId, NodeInterface node, String userName) {
        // The name that gets stored is the text the node echoed back, not the argument.
        LOGGER.info("Set the user name: {}, node: {}", userName, node);
        // namespace 0, index 1: the user name
        node.getNode().setStoredString(1, setString(connectionId, node, 0, 1, userName));
    }

    @Override
    public String setString(String connectionId, NodeInterface node, int namespace, int index, String value) {
        LOGGER.info("Set the string {}/{}: {}, node: {}", namespace, index, value, node);
        // The request layout is namespace, index, length, text. Example: "Yard" in namespace 0,
        // index 1 becomes 0, 1, 4, 'Y', 'a', 'r', 'd'.
        byte[] text = lengthAndText(value);
        byte[] data = new byte[text.length + 2];
        data[0] = (byte) namespace;
        data[1] = (byte) index;
        System.arraycopy(text, 0, data, 2, text.length);
        byte[] answer = request(connectionId, node.getAddr(), MessageTypes.MSG_STRING_SET, MessageTypes.MSG_STRING, data)
            .getData();
        // The answer uses the same layout, so its length is in byte 2 and the text starts at byte
        // 3.
        return new String(answer, 3, answer[2], StandardCharsets.US_ASCII);
    }

    @Override
    public List<ConfigurationVariable> queryConfigVariables(String connectionId, NodeInterface node,
        List<ConfigurationVariable> configVariables, InbandProtocolHandler<VendorData> handler) {
        return requestConfigVariables(connectionId, node, configVariables, handler, MessageTypes.MSG_VENDOR_GET);
    }

    @Override
    public List<ConfigurationVariable> setConfigVariables(String connectionId, NodeInterface node,
        List<ConfigurationVariable> configVariables, InbandProtocolHandler<VendorData> handler) {
        return requestConfigVariables(connectionId, node, configVariables, handler, MessageTypes.MSG_VENDOR_SET);
    }

    /**
     * Sends the request of the type for each CV: the name, and for a write the value, each with its length before.
     */
    private List<ConfigurationVariable> requestConfigVariables(String connectionId, NodeInterface node,
        List<ConfigurationVariable> configVariables, InbandProtocolHandler<VendorData> handler, int type) {
        List<ConfigurationVariable> result = new ArrayList<>();
        // An empty list sends no request and returns an empty result.
        for (ConfigurationVariable configVariable : configVariables) {
            // the handler counts the answers of all CVs: only the last request waits for the answers it still expects
            boolean last = configVariable == configVariables.get(configVariables.size() - 1);
            byte[] data = lengthAndText(configVariable.getName());
            if (type == MessageTypes.MSG_VENDOR_SET) {
                // A null value is written as an empty string, which is a single zero length byte.
                // Example: name "CV1" with value "5" gives 3, 'C', 'V', '1', 1, '5'.
                byte[] value = lengthAndText(configVariable.getValue() != null ? configVariable.getValue() : "");
                byte[] joined = new byte[data.length + value.length];
                System.arraycopy(data, 0, joined, 0, data.length);
                System.arraycopy(value, 0, joined, data.length, value.length);
                data = joined;
            }
            // Each MSG_VENDOR answer becomes one CV in the result, so one request can add several.
            // Without a handler the predicate is always false, so no further answers are awaited.
            for (CalnevanMessageInterface answer : request(connectionId, node.getAddr(), type, data,
                new int[] { MessageTypes.MSG_VENDOR }, message -> handler != null
                    && handler.handleMessageData(toVendorData(message)) && last)) {
                VendorData vendorData = toVendorData(answer);
                result.add(new ConfigurationVariable(vendorData.getName(), vendorData.getValue()));
            }
        }
        LOGGER.info("The CVs of node {}: {}", node, result);
        return result;
    }

    private static byte[] lengthAndText(String text) {
        // Characters outside US-ASCII are encoded as '?', and the length is kept in a single byte.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        byte[] result = new byte[bytes.length + 1];
        result[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, result, 1, bytes.length);
        return result;
    }

    private static VendorData toVendorData(CalnevanMessageInterface message) {
        byte[] data = message.getData();
        // The layout is name length, name, value length, value. Example: for 3, 'C', 'V', '1', 1,
        // '5' the value length is read at index 4 and the text from index 5.
        int nameLength = data[0] & 0xFF;
        return new VendorData(new String(data, 1, nameLength, StandardCharsets.US_ASCII),
            new String(data, nameLength + 2, data[nameLength + 1] & 0xFF, StandardCharsets.US_ASCII));
    }
}
