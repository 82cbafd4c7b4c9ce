package org.calnevan.wizard.core.model.connection;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.calnevan.api.json.types.ConnectionSetting;
import org.calnevan.api.json.types.NodeStatusInformation;
import org.calnevan.jbidibc.core.CalnevanDistributedMessageListener;
import org.calnevan.jbidibc.core.CalnevanInterface;
import org.calnevan.jbidibc.core.node.CalnevanNode;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.ProtocolVersion;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessage;
import org.calnevan.jbidibc.messages.message.CalnevanRequestFactory;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.simulation.SimulationCalnevan;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.model.connection.GatewayConnection;
import org.calnevan.wizard.api.model.connection.event.BoosterDiagMessageEvent;
import org.calnevan.wizard.api.notification.NodeStatusInfo;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.exception.ConnectionException;
import org.calnevan.wizard.core.node.DefaultNode;
import org.calnevan.wizard.core.utils.CalnevanNodeSimulatorScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to a bus. Connecting opens the port, reads the node table of the interface node and, for each node,
 * its features and its product name. Answers to the requests are taken from the port here; the other messages of the
 * nodes are published as message events, in order, through a message queue. While the local host is enabled, the guest
 * requests of the nodes go to the distributed message listener.
 */
public class DefaultCalnevanConnection implements CalnevanConnection, GatewayConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCalnevanConnection.class);

    private static final int RESPONSE_TIMEOUT_MILLIS = 2000;

    private final String connectionProvider;

    private final String connectionId;

    private final SettingsService settingsService;

    private final PublishSubject<NodeStatusInformation> subjectNodeInformation;

    private final BehaviorSubject<NodeStatusInfo> subjectNodeStatusInfo;

    private final NodeProvider nodeProvider;

    private final ConnectionSetting.ConnectionType connectionType;

    private final Subject<AbstractMessageEvent> subjectMessages = PublishSubject.<AbstractMessageEvent> create().toSerialized();

    private final BlockingQueue<CalnevanMessageInterface> responseQueue = new LinkedBlockingQueue<>();

    private final CalnevanRequestFactory requestFactory = new CalnevanRequestFactory();

    private volatile boolean localHostEnabled;

    private volatile CalnevanDistributedMessageListener distributedMessageListener;

    private volatile MessageQueue<AbstractMessageEvent> messageQueue;

    private CalnevanInterface calnevan;

    private int sendNum;

    public DefaultCalnevanConnection(String connectionProvider, String connectionId, SettingsService settingsService,
        PublishSubject<NodeStatusInformation> subjectNodeInformation, BehaviorSubject<NodeStatusInfo> subjectNodeStatusInfo,
        NodeProvider nodeProvider, ConnectionSetting.ConnectionType connectionType) {
        this.connectionProvider = connectionProvider;
        this.connectionId = connectionId;
        this.settingsService = settingsService;
        this.subjectNodeInformation = subjectNodeInformation;
        this.subjectNodeStatusInfo = subjectNodeStatusInfo;
        this.nodeProvider = nodeProvider;
        this.connectionType = connectionType;
    }

    @Override
    public String getConnectionId() {
        return connectionId;
    }

    @Override
    public NodeProvider getNodeProvider() {
        return nodeProvider;
    }

    @Override
    public Subject<AbstractMessageEvent> getSubjectMessages() {
        return subjectMessages;
    }

    protected CalnevanInterface getCalnevan() {
        return calnevan;
    }

    @Override
    public synchronized void connect(String portName) {
        LOGGER.info("Connect {} ({}) to port: {}", connectionId, connectionProvider, portName);
        messageQueue = new MessageQueue<>(subjectMessages::onNext);
        messageQueue.startReceiveQueueWorker();
        try {
            calnevan = createCalnevan();
            calnevan.open(portName, this::receive);
            loadNodes();
        }
        catch (Exception ex) {
            disconnect();
            throw new ConnectionException("Open the connection failed: " + connectionId, ex);
        }
    }

    private CalnevanInterface createCalnevan() {
        switch (connectionType) {
            case SIMULATION:
                return new SimulationCalnevan(CalnevanNodeSimulatorScanner.findSimulatorClasses());
            default:
                throw new ConnectionException("Connection type is not supported: " + connectionType);
        }
    }

    @Override
    public synchronized void disconnect() {
        LOGGER.info("Disconnect: {}", connectionId);
        if (calnevan != null) {
            calnevan.close();
            calnevan = null;
        }
        if (messageQueue != null) {
            messageQueue.stopReceiveQueue();
            messageQueue = null;
        }
        nodeProvider.removeAllNodes();
    }

    @Override
    public boolean isConnected() {
        CalnevanInterface current = calnevan;
        return current != null && current.isOpened();
    }

    /**
     * Reads the node table of the interface node; entry 0 is the interface node itself.
     */
    private void loadNodes() throws ProtocolException {
        int count = request(Node.ROOTNODE_ADDR, MessageTypes.MSG_NODETAB_GETALL, MessageTypes.MSG_NODETAB_COUNT)
            .getData()[0] & 0xFF;
        for (int entry = 0; entry < count; entry++) {
            byte[] data = request(Node.ROOTNODE_ADDR, MessageTypes.MSG_NODETAB_GETNEXT, MessageTypes.MSG_NODETAB).getData();
            byte[] addr = data[1] == 0 ? Node.ROOTNODE_ADDR : new byte[] { data[1] };
            Node node = new Node(addr, ByteUtils.convertUniqueIdToLong(data, 2));
            node.setVersion(data[0] & 0xFF);
            byte[] magic = request(addr, MessageTypes.MSG_SYS_GET_MAGIC, MessageTypes.MSG_SYS_MAGIC).getData();
            node.setMagic((magic[0] & 0xFF) | (magic[1] & 0xFF) << 8);
            byte[] version = request(addr, MessageTypes.MSG_SYS_GET_P_VERSION, MessageTypes.MSG_SYS_P_VERSION).getData();
            node.setProtocolVersion(new ProtocolVersion(version[1], version[0]));
            version = request(addr, MessageTypes.MSG_SYS_GET_SW_VERSION, MessageTypes.MSG_SYS_SW_VERSION).getData();
            node.setSoftwareVersion(new SoftwareVersion(version[0], version[1], version[2]));
            node.setPacketCapacity(
                request(addr, MessageTypes.MSG_GET_PKT_CAPACITY, MessageTypes.MSG_PKT_CAPACITY).getData()[0] & 0xFF);

            int featureCount =
                request(addr, MessageTypes.MSG_FEATURE_GETALL, MessageTypes.MSG_FEATURE_COUNT).getData()[0] & 0xFF;
            for (int index = 0; index < featureCount; index++) {
                byte[] feature = request(addr, MessageTypes.MSG_FEATURE_GETNEXT, MessageTypes.MSG_FEATURE).getData();
                node.setFeature(new Feature(feature[0] & 0xFF, feature[1] & 0xFF));
            }

            // namespace 0, index 0: the product name
            byte[] name = request(addr, MessageTypes.MSG_STRING_GET, MessageTypes.MSG_STRING, (byte) 0, (byte) 0).getData();
            node.setStoredString(0, new String(name, 3, name[2], StandardCharsets.US_ASCII));

            nodeProvider.addNode(new DefaultNode(node));
        }
    }

    /**
     * Sends the request to the node and waits for its answer of the response type.
     */
    private CalnevanMessageInterface request(byte[] addr, int type, int responseType, byte... data)
        throws ProtocolException {
        responseQueue.clear();
        calnevan.send(new CalnevanMessage(addr, sendNum++, type, data).getContent());
        long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MILLIS;
        try {
            for (long wait = RESPONSE_TIMEOUT_MILLIS; wait > 0; wait = deadline - System.currentTimeMillis()) {
                CalnevanMessageInterface response = responseQueue.poll(wait, TimeUnit.MILLISECONDS);
                if (response != null && ByteUtils.getInt(response.getType()) == responseType
                    && Arrays.equals(response.getAddr(), addr)) {
                    return response;
                }
            }
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        throw new ProtocolException("No answer of type " + responseType + " to the request of type " + type);
    }

    private void receive(byte[] content) {
        MessageQueue<AbstractMessageEvent> queue = messageQueue;
        try {
            for (CalnevanMessageInterface message : requestFactory.create(content)) {
                LOGGER.debug("Received message: {}", message);
                if (ByteUtils.getInt(message.getType()) == MessageTypes.MSG_BOOST_DIAGNOSTIC && queue != null) {
                    byte[] data = message.getData();
                    queue.queueMessageEvent(new BoosterDiagMessageEvent(connectionId, message.getAddr(),
                        MessageTypes.MSG_BOOST_DIAGNOSTIC, (data[0] & 0xFF) | (data[1] & 0xFF) << 8, data[2] & 0xFF,
                        data[3]));
                }
                else if (ByteUtils.getInt(message.getType()) >= MessageTypes.MSG_GUEST_REQ_SUBSCRIBE
                    && ByteUtils.getInt(message.getType()) <= MessageTypes.MSG_GUEST_REQ_SEND) {
                    handleGuestRequest(message);
                }
                else {
                    responseQueue.offer(message);
                }
            }
        }
        catch (ProtocolException ex) {
            LOGGER.warn("Decode the received message failed.", ex);
        }
    }

    private void handleGuestRequest(CalnevanMessageInterface message) {
        CalnevanDistributedMessageListener listener = distributedMessageListener;
        NodeInterface node = nodeProvider.getNodes().stream()
            .filter(candidate -> Arrays.equals(candidate.getAddr(), message.getAddr())).findFirst().orElse(null);
        if (!localHostEnabled || listener == null || node == null) {
            LOGGER.info("The guest request is dropped, local host enabled: {}, node: {}, message: {}", localHostEnabled,
                node, message);
            return;
        }
        listener.handleDistributedMessage(new CalnevanNode(node.getAddr(), node.getUniqueId()), message);
    }

    @Override
    public void setLocalHostEnabled(boolean localHostEnabled) {
        this.localHostEnabled = localHostEnabled;
    }

    @Override
    public void setDistributedMessageListener(CalnevanDistributedMessageListener listener) {
        this.distributedMessageListener = listener;
    }

    @Override
    public void publishCalnevanMessage(NodeInterface node, CalnevanMessageInterface message) {
        CalnevanInterface current = calnevan;
        if (current != null) {
            LOGGER.debug("Send the message to node {}: {}", node, message);
            current.send(message.getContent());
        }
    }
}
