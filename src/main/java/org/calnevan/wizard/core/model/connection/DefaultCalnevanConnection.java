/*
 * Links one port to the node provider, the message subject and the distributed listener. connect
 * creates the message queue, opens the interface with receive as its callback, then reads the
 * nodes through request. request sends a message and waits on responseQueue for a matching answer,
 * while receive, on the interface's thread, fills that queue. receive also turns event messages
 * into message events, applies them to the nodes and queues them for subjectMessages. requestLock
 * lets only one request wait for answers at a time. disconnect closes the port and the queue and
 * empties the node provider.
 */
package org.calnevan.wizard.core.model.connection;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.calnevan.api.json.types.ConnectionSetting;
import org.calnevan.api.json.types.NodeStatusInformation;
import org.calnevan.jbidibc.core.CalnevanDistributedMessageListener;
import org.calnevan.jbidibc.core.CalnevanInterface;
import org.calnevan.jbidibc.core.node.CalnevanNode;
import org.calnevan.jbidibc.messages.AccessoryState;
import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.jbidibc.messages.DriveState;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.LcConfigX;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.ProtocolVersion;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.enums.ActivateCoilEnum;
import org.calnevan.jbidibc.messages.enums.AddressTypeEnum;
import org.calnevan.jbidibc.messages.enums.BoosterState;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.DriveAcknowledge;
import org.calnevan.jbidibc.messages.enums.IdentifyState;
import org.calnevan.jbidibc.messages.enums.SysErrorEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessage;
import org.calnevan.jbidibc.messages.message.CalnevanRequestFactory;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.simulation.SimulationCalnevan;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.model.connection.GatewayConnection;
import org.calnevan.wizard.api.model.connection.event.AccessoryStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.BoosterDiagMessageEvent;
import org.calnevan.wizard.api.model.connection.event.BoosterStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationAccessoryManualMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationDriveAcknowledgeMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationDriveManualMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationDriveStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.FeatureMessageEvent;
import org.calnevan.wizard.api.model.connection.event.LcConfigXMessageEvent;
import org.calnevan.wizard.api.model.connection.event.LcNaMessageEvent;
import org.calnevan.wizard.api.model.connection.event.LcStatMessageEvent;
import org.calnevan.wizard.api.model.connection.event.SysIdentifyStateMessageEvent;
import org.calnevan.wizard.api.notification.ConnectionLoadStatus;
import org.calnevan.wizard.api.notification.NodeStatusInfo;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.exception.ConnectionException;
import org.calnevan.wizard.core.node.DefaultNode;
import org.calnevan.wizard.core.utils.CalnevanNodeSimulatorScanner;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to a bus. Connecting opens the port, reads the node table of the interface node and, for each node,
 * its features and its product name, then the states of the command stations and boosters. Answers to the requests
 * are taken from the port here; the messages of the nodes that are events are published as message events, in order,
 * through a message queue, and the states they report are given to their nodes at once. While the local host is
 * enabled, the guest requests of the nodes go to the distributed message listener.
 */
public class DefaultCalnevanConnection implements CalnevanConnection, GatewayConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCalnevanConnection.class);

    /**
     * This is the whole budget for one answer, not a limit per poll. Messages that don't match use
     * up the same time.
     */
    private static final int RESPONSE_TIMEOUT_MILLIS = 2000;

    /**
     * When 100 messages are waiting, offer drops every new one until a request clears the queue or
     * takes messages from it.
     */
    private static final int RESPONSE_QUEUE_CAPACITY = 100;

    private final String connectionProvider;

    private final String connectionId;

    private final SettingsService settingsService;

    private final PublishSubject<NodeStatusInformation> subjectNodeInformation;

    private final BehaviorSubject<NodeStatusInfo> subjectNodeStatusInfo;

    private final NodeProvider nodeProvider;

    private final ConnectionSetting.ConnectionType connectionType;

    /**
     * Serialized because the message queue's worker calls onNext, and callers of
     * getSubjectMessages may call it too.
     */
    private final Subject<AbstractMessageEvent> subjectMessages = PublishSubject.<AbstractMessageEvent> create().toSerialized();

    /**
     * A BehaviorSubject, so a subscriber that comes after connect has finished still gets the
     * FINISHED status.
     */
    private final BehaviorSubject<ConnectionLoadStatus> subjectLoadStatus = BehaviorSubject.create();

    // bounded: the messages that no request takes are dropped when it is full
    private final BlockingQueue<CalnevanMessageInterface> responseQueue =
        new LinkedBlockingQueue<>(RESPONSE_QUEUE_CAPACITY);

    /**
     * Covers clearing the queue, sending and waiting as one step, so answers to two requests from
     * different threads can't be taken by the wrong one.
     */
    private final Object requestLock = new Object();

    private final CalnevanRequestFactory requestFactory = new CalnevanRequestFactory();

    /**
     * These fields are volatile because receive reads them on the interface's thread without
     * taking a lock.
     */
    private volatile boolean localHostEnabled;

    private volatile CalnevanDistributedMessageListener distributedMessageListener;

    private volatile MessageQueue<AbstractMessageEvent> messageQueue;

    private volatile CalnevanInterface calnevan;

    /**
     * Each sent message takes the next number, starting at 0, whether or not it is sent from
     * inside a request.
     */
    private final AtomicInteger sendNum = new AtomicInteger();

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
        // Is created and started before the port opens, so events that arrive while the nodes are
        // being read are delivered to the subject.
        messageQueue = new MessageQueue<>(subjectMessages::onNext);
        messageQueue.startReceiveQueueWorker();
        try {
            // Only SIMULATION has an interface. Any other type throws there and goes through the
            // catch below like a failed open.
            calnevan = createCalnevan();
            calnevan.open(portName, this::receive);
            // Runs on the caller's thread and blocks until all nodes are read. Because connect is
            // synchronized, a disconnect from another thread waits for it.
            loadNodes();
            subjectLoadStatus
                .onNext(new ConnectionLoadStatus(connectionId, ConnectionLoadStatus.ConnectionLoadStatusEnum.FINISHED));
        }
        catch (Exception ex) {
            // Closes whatever was opened and removes the nodes already added, so a failed connect
            // leaves no partial state. The cause is then passed on inside the ConnectionException.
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
        // The port is closed first, so no more receive calls can add to the queue before it stops.
        // Each step checks for null, so calling disconnect twice does no harm.
        if (calnevan != null) {
            calnevan.close();
            calnevan = null;
        }
        if (messageQueue != null) {
            messageQueue.stopReceiveQueue();
            messageQueue = null;
        }
        // Removes the nodes without any node update, as the provider's clear sends none.
        nodeProvider.removeAllNodes();
    }

    @Override
    public boolean isConnected() {
        // Copies the field once, so a concurrent disconnect setting it to null can't break the
        // check between the two reads.
        CalnevanInterface current = calnevan;
        return current != null && current.isOpened();
    }

    @Override
    public Disposable subscribeConnectionLoadStatus(Consumer<ConnectionLoadStatus> onNext, Consumer<Throwable> onError,
        Action onComplete) {
        return subjectLoadStatus.subscribe(onNext, onError, onComplete);
    }

    /**
     * Reads the node table of the interface node; entry 0 is the interface node itself.
     */
    private void loadNodes() throws ProtocolException {
        // Masks the count as unsigned, so a byte of 0xFF gives 255 entries, not -1.
        int count = request(Node.ROOTNODE_ADDR, MessageTypes.MSG_NODETAB_GETALL, MessageTypes.MSG_NODETAB_COUNT)
            .getData()[0] & 0xFF;
        // GETALL resets the table reading and each GETNEXT answer is the next entry, so these
        // requests must stay in this order.
        for (int entry = 0; entry < count; entry++) {
            // In each entry, byte 0 is the table version, byte 1 the local address, and the unique
            // id starts at byte 2.
            byte[] data = request(Node.ROOTNODE_ADDR, MessageTypes.MSG_NODETAB_GETNEXT, MessageTypes.MSG_NODETAB).getData();
            // Local address 0 stands for the interface node itself. Any other value is a one-byte
            // address directly below it.
            byte[] addr = data[1] == 0 ? Node.ROOTNODE_ADDR : new byte[] { data[1] };
            Node node = new Node(addr, ByteUtils.convertUniqueIdToLong(data, 2));
            node.setVersion(data[0] & 0xFF);
            byte[] magic = request(addr, MessageTypes.MSG_SYS_GET_MAGIC, MessageTypes.MSG_SYS_MAGIC).getData();
            // The answer is read little-endian, so the bytes 0x34, 0x12 give 0x1234.
            node.setMagic((magic[0] & 0xFF) | (magic[1] & 0xFF) << 8);
            byte[] protocolVersion =
                request(addr, MessageTypes.MSG_SYS_GET_P_VERSION, MessageTypes.MSG_SYS_P_VERSION).getData();
            node.setProtocolVersion(new ProtocolVersion(protocolVersion[1], protocolVersion[0]));
            node.setPacketCapacity(
                request(addr, MessageTypes.MSG_GET_PKT_CAPACITY, MessageTypes.MSG_PKT_CAPACITY).getData()[0] & 0xFF);
            // Reads the node's data before wrapping it, so the DefaultNode already has its
            // features and name when it is added.
            readNodeData(node);

            DefaultNode defaultNode = new DefaultNode(node);
            // The refresher reads the data again through request on the same Node object. A
            // ProtocolException is passed on inside an unchecked ConnectionException.
            defaultNode.setRefresher(() -> {
                try {
                    readNodeData(node);
                }
                catch (ProtocolException ex) {
                    throw new ConnectionException("Read the node data failed: " + node.getUniqueId(), ex);
                }
            });
            // Each addNode sends an ADD update right away, so subscribers see the nodes one by one
            // while loading goes on.
            nodeProvider.addNode(defaultNode);
        }

        // the answers give the nodes their states
        for (NodeInterface node : nodeProvider.getNodes()) {
            if (node.getCommandStationNode() != null) {
                // The QUERY value asks the command station to report its current state.
                request(node.getAddr(), MessageTypes.MSG_CS_SET_STATE, MessageTypes.MSG_CS_STATE,
                    CommandStationState.QUERY.getType());
            }
            if (node.getBoosterNode() != null) {
                request(node.getAddr(), MessageTypes.MSG_BOOST_QUERY, MessageTypes.MSG_BOOST_STAT);
            }
            for (Accessory accessory : node.getAccessories()) {
                // Asks for every accessory the node lists, by its id as one byte. Each answer
                // updates the matching accessory through applyToNode.
                request(node.getAddr(), MessageTypes.MSG_ACCESSORY_GET, MessageTypes.MSG_ACCESSORY_STATE,
                    accessory.getId().byteValue());
            }
        }
    }

    /**
     * Reads the features, the product name and the firmware version of the node.
     */
    private void readNodeData(Node node) throws ProtocolException {
        byte[] addr = node.getAddr();
        // The feature count is also masked as unsigned, as the node count is.
        int featureCount =
            request(addr, MessageTypes.MSG_FEATURE_GETALL, MessageTypes.MSG_FEATURE_COUNT).getData()[0] & 0xFF;
        for (int index = 0; index < featureCount; index++) {
            // Each answer holds the feature number and its value, both taken as unsigned.
            byte[] feature = request(addr, MessageTypes.MSG_FEATURE_GETNEXT, MessageTypes.MSG_FEATURE).getData();
            node.setFeature(new Feature(feature[0] & 0xFF, feature[1] & 0xFF));
        }

        // namespace 0, index 0: the product name
        byte[] name = request(addr, MessageTypes.MSG_STRING_GET, MessageTypes.MSG_STRING, (byte) 0, (byte) 0).getData();
        // The answer holds the namespace, the index and the length, then the text itself. A length
        // byte of 5 takes bytes 3 to 7.
        node.setStoredString(0, new String(name, 3, name[2], StandardCharsets.US_ASCII));

        byte[] version = request(addr, MessageTypes.MSG_SYS_GET_SW_VERSION, MessageTypes.MSG_SYS_SW_VERSION).getData();
        node.setSoftwareVersion(new SoftwareVersion(version[0], version[1], version[2]));
    }

    @Override
    public void send(byte[] addr, int type, byte... data) {
        // Copies the field once, so a disconnect between the check and the send can't cause a
        // NullPointerException.
        CalnevanInterface current = calnevan;
        if (current == null) {
            throw new ConnectionException("The connection is not open: " + connectionId);
        }
        current.send(new CalnevanMessage(addr, sendNum.getAndIncrement(), type, data).getContent());
    }

    @Override
    public List<CalnevanMessageInterface> request(byte[] addr, int type, byte[] data, int[] responseTypes,
        Predicate<CalnevanMessageInterface> moreAnswers) throws ProtocolException {
        synchronized (requestLock) {
            // Throws away what is left from earlier messages, so a late answer to another request
            // can't be taken as this one's answer.
            responseQueue.clear();
            send(addr, type, data);
            List<CalnevanMessageInterface> answers = new ArrayList<>();
            // The first answer is required. Without it, the request fails with a ProtocolException
            // that names the awaited types.
            CalnevanMessageInterface answer = awaitAnswer(addr, responseTypes);
            if (answer == null) {
                throw new ProtocolException(
                    "No answer of type " + Arrays.toString(responseTypes) + " to the request of type " + type);
            }
            answers.add(answer);
            // moreAnswers decides, from the last answer, whether more are expected. Each further
            // answer gets its own 2000 ms wait, and a timeout simply ends the list.
            while (moreAnswers.test(answer) && (answer = awaitAnswer(addr, responseTypes)) != null) {
                answers.add(answer);
            }
            return answers;
        }
    }

    /**
     * @return the next message of the node of one of the response types, {@code null} if none comes in time
     */
    private CalnevanMessageInterface awaitAnswer(byte[] addr, int[] responseTypes) {
        long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MILLIS;
        try {
            // The wait is worked out again from the deadline after each message that doesn't
            // match. A message that doesn't match after 500 ms leaves 1500 ms for the next poll.
            for (long wait = RESPONSE_TIMEOUT_MILLIS; wait > 0; wait = deadline - System.currentTimeMillis()) {
                CalnevanMessageInterface response = responseQueue.poll(wait, TimeUnit.MILLISECONDS);
                // Messages of other nodes or types are taken from the queue and dropped, so
                // another request can't get them later.
                if (response != null && Arrays.equals(response.getAddr(), addr)
                    && IntStream.of(responseTypes).anyMatch(type -> type == ByteUtils.getInt(response.getType()))) {
                    return response;
                }
            }
        }
        catch (InterruptedException ex) {
            // Sets the interrupt flag again and returns null, so the request fails with a
            // ProtocolException.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * Runs on the interface's thread. One content can hold several messages, which are handled in
     * order.
     */
    private void receive(byte[] content) {
        // Reads the field once, so a concurrent disconnect setting it to null can't fail the
        // queuing below. During the gap the events are still applied to the nodes, only not
        // queued.
        MessageQueue<AbstractMessageEvent> queue = messageQueue;
        try {
            for (CalnevanMessageInterface message : requestFactory.create(content)) {
                LOGGER.debug("Received message: {}", message);
                AbstractMessageEvent event = createMessageEvent(message);
                if (event != null) {
                    event.setMessageNum(message.getNum());
                    // Applied before queuing, so a subscriber that gets the event finds the node
                    // already updated.
                    applyToNode(event);
                    if (queue != null) {
                        queue.queueMessageEvent(event);
                    }
                }
                // These checks don't exclude each other. A message such as MSG_CS_STATE becomes an
                // event and also reaches responseQueue as an answer.
                if (ByteUtils.getInt(message.getType()) == MessageTypes.MSG_SYS_ERROR) {
                    applyError(message);
                }
                if (ByteUtils.getInt(message.getType()) == MessageTypes.MSG_STALL) {
                    LOGGER.warn("Node {} reports stall: {}", nodeProvider.findNodeByAddress(message.getAddr()),
                        message.getData()[0] != 0);
                }
                // Takes every type from MSG_GUEST_REQ_SUBSCRIBE up to MSG_GUEST_REQ_SEND as a
                // guest request. These never reach responseQueue.
                if (ByteUtils.getInt(message.getType()) >= MessageTypes.MSG_GUEST_REQ_SUBSCRIBE
                    && ByteUtils.getInt(message.getType()) <= MessageTypes.MSG_GUEST_REQ_SEND) {
                    handleGuestRequest(message);
                }
                else if (ByteUtils.getInt(message.getType()) != MessageTypes.MSG_BOOST_DIAGNOSTIC) {
                    // offer never blocks the receiving thread. When the queue is full, the message
                    // is lost only as an answer, while its event has already been handled above.
                    responseQueue.offer(message);
                }
            }
        }
        catch (ProtocolException ex) {
            // A decode failure drops the whole content, including any messages in it not yet
            // handled.
            LOGGER.warn("Decode the received message failed.", ex);
        }
    }

    /**
     * @return the event of the message, {@code null} if the message is only an answer
     */
    private AbstractMessageEvent createMessageEvent(CalnevanMessageInterface message) {
        byte[] addr = message.getAddr();
        byte[] data = message.getData();
        int type = ByteUtils.getInt(message.getType());
        switch (type) {
            case MessageTypes.MSG_BOOST_DIAGNOSTIC:
                // The first two bytes form a little-endian value, so 0x10, 0x27 gives 10000. Byte
                // 2 is taken as unsigned and byte 3 as it stands.
                return new BoosterDiagMessageEvent(connectionId, addr, type, (data[0] & 0xFF) | (data[1] & 0xFF) << 8,
                    data[2] & 0xFF, data[3]);
            case MessageTypes.MSG_BOOST_STAT:
                return new BoosterStateMessageEvent(connectionId, addr, type, BoosterState.valueOf(data[0]));
            case MessageTypes.MSG_ACCESSORY_STATE:
                return new AccessoryStateMessageEvent(connectionId, addr, type, new AccessoryState(data));
            case MessageTypes.MSG_CS_STATE:
                return new CommandStationStateMessageEvent(connectionId, addr, type,
                    CommandStationState.valueOf(data[0]));
            case MessageTypes.MSG_CS_DRIVE_ACK:
                // The 16-bit number comes from the first two bytes, low byte first. The
                // acknowledge is read from byte 2.
                return new CommandStationDriveAcknowledgeMessageEvent(connectionId, addr, type,
                    (data[0] & 0xFF) | (data[1] & 0xFF) << 8, DriveAcknowledge.valueOf(data[2]), null);
            case MessageTypes.MSG_CS_ACCESSORY_MANUAL:
                return new CommandStationAccessoryManualMessageEvent(connectionId, addr, type,
                    new AddressData((data[0] & 0xFF) | (data[1] & 0xFF) << 8, AddressTypeEnum.ACCESSORY),
                    (data[2] & 0x20) != 0 ? ActivateCoilEnum.COIL_ON : ActivateCoilEnum.COIL_OFF, data[2] & 0x1F);
            case MessageTypes.MSG_LC_STAT:
                // The first two bytes make up the port and byte 2 its status, taken as unsigned.
                return new LcStatMessageEvent(connectionId, addr, type, new CalnevanPort(Arrays.copyOf(data, 2)),
                    data[2] & 0xFF);
            case MessageTypes.MSG_SYS_IDENTIFY_STATE:
                return new SysIdentifyStateMessageEvent(connectionId, addr, type, IdentifyState.valueOf(data[0]));
            case MessageTypes.MSG_FEATURE:
                return new FeatureMessageEvent(connectionId, addr, type, new Feature(data[0] & 0xFF, data[1] & 0xFF));
            case MessageTypes.MSG_CS_DRIVE_MANUAL:
                return new CommandStationDriveManualMessageEvent(connectionId, addr, type, new DriveState(data));
            case MessageTypes.MSG_CS_DRIVE_STATE:
                // Byte 0 is taken as unsigned, and the rest of the data makes up the drive state.
                return new CommandStationDriveStateMessageEvent(connectionId, addr, type, data[0] & 0xFF,
                    new DriveState(Arrays.copyOfRange(data, 1, data.length)));
            case MessageTypes.MSG_LC_NA:
                return new LcNaMessageEvent(connectionId, addr, type, new CalnevanPort(Arrays.copyOf(data, 2)));
            case MessageTypes.MSG_LC_CONFIGX:
                return new LcConfigXMessageEvent(connectionId, addr, type, LcConfigX.decode(data));
            default:
                return null;
        }
    }

    /**
     * Gives the state that the event reports to its node.
     */
    private void applyToNode(AbstractMessageEvent event) {
        // Events for unknown addresses, or for nodes that are not DefaultNode, change no state.
        NodeInterface found = nodeProvider.findNodeByAddress(event.getAddress());
        if (!(found instanceof DefaultNode)) {
            return;
        }
        DefaultNode node = (DefaultNode) found;
        if (event instanceof CommandStationStateMessageEvent && node.getCommandStationNode() != null) {
            CommandStationState state = ((CommandStationStateMessageEvent) event).getCommandStationState();
            // A state of null leaves the command station status as it was.
            if (state != null) {
                node.getCommandStationNode().setCommandStationStatus(CommandStationStatus.valueOf(state));
            }
        }
        else if (event instanceof BoosterStateMessageEvent && node.getBoosterNode() != null) {
            node.getBoosterNode()
                .setBoosterStatus(BoosterStatus.valueOf(((BoosterStateMessageEvent) event).getBoosterState()));
        }
        else if (event instanceof AccessoryStateMessageEvent) {
            AccessoryState state = ((AccessoryStateMessageEvent) event).getAccessoryState();
            // When bit 0x80 of execute is set, the wait value is logged as the error of the
            // accessory. The state is stored either way.
            if ((state.getExecute() & 0x80) != 0) {
                LOGGER.warn("Node {} reports the error {} of accessory {}", node, state.getWait(),
                    state.getAccessoryNumber());
            }
            // Every accessory of the node with the reported number gets the new state.
            node.getAccessories().stream().filter(accessory -> accessory.getId() == state.getAccessoryNumber())
                .forEach(accessory -> accessory.setAccessoryState(state));
        }
        else if (event instanceof LcStatMessageEvent) {
            CalnevanPort port = ((LcStatMessageEvent) event).getCalnevanPort();
            LOGGER.info("Node {} reports the status {} of port {} {}", node,
                ((LcStatMessageEvent) event).getPortStatus(), port.getPortType(), port.getPortNumber());
        }
        else if (event instanceof SysIdentifyStateMessageEvent) {
            node.setIdentifyState(((SysIdentifyStateMessageEvent) event).getIdentifyState());
            LOGGER.info("Node {} reports the identify state {}", node, node.getIdentifyState());
        }
    }

    /**
     * Gives the error that the node reports (the code and the reason text) to the node.
     */
    private void applyError(CalnevanMessageInterface message) {
        NodeInterface node = nodeProvider.findNodeByAddress(message.getAddr());
        if (node instanceof DefaultNode) {
            byte[] data = message.getData();
            ((DefaultNode) node).setErrorState(SysErrorEnum.valueOf(data[0]),
                new String(data, 1, data.length - 1, StandardCharsets.US_ASCII));
            LOGGER.warn("Node {} reports the error {}", node, node.getErrorState());
        }
    }

    private void handleGuestRequest(CalnevanMessageInterface message) {
        CalnevanDistributedMessageListener listener = distributedMessageListener;
        NodeInterface node = nodeProvider.findNodeByAddress(message.getAddr());
        // A guest request is passed on only when the local host is enabled, a listener is set and
        // the sender's address is known. Otherwise it is logged and dropped.
        if (!localHostEnabled || listener == null || node == null) {
            LOGGER.info("The guest request is dropped, local host enabled: {}, node: {}, message: {}", localHostEnabled,
                node, message);
            return;
        }
        // Hands over a new CalnevanNode built from the node's address and unique id, with the
        // message unchanged.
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
            // Sends the content as built, so no number is taken from sendNum. When the connection
            // is closed, nothing is sent and no exception is thrown, unlike in send.
            current.send(message.getContent());
        }
    }
}
