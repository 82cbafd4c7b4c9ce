/*
 * Bridges guest nodes to the local host's node events. Guest requests to subscribe, unsubscribe or
 * send are queued by the public handleDistributedMessage, and one worker thread takes them off the
 * queue in arrival order and dispatches them by message type. Subscriptions are kept per message
 * class and matched by subscriber uniqueId, and each add or remove is announced on a
 * PublishSubject of SubscriberEvent. Message events from the connection are handled on a dedicated
 * computation scheduler: each is turned into a response by the request factory, wrapped in a
 * GuestResponseNotifyMessage and sent to every subscriber of the matching class. Every outgoing
 * message goes through publishMessage, and shutdown ends the event subscription, the worker and
 * the scheduler.
 */
package org.calnevan.wizard.localhost;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.core.CalnevanDistributedMessageListener;
import org.calnevan.jbidibc.core.node.CalnevanNode;
import org.calnevan.jbidibc.messages.AccessoryState;
import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.DriveState;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.enums.BoosterState;
import org.calnevan.jbidibc.messages.enums.ClassIdEnum;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.DriveAcknowledge;
import org.calnevan.jbidibc.messages.enums.IdentifyState;
import org.calnevan.jbidibc.messages.enums.MessageClassEnum;
import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanGuestMessage;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.CalnevanRequestFactory;
import org.calnevan.jbidibc.messages.message.GuestRequestSendMessage;
import org.calnevan.jbidibc.messages.message.GuestRequestSubscribeMessage;
import org.calnevan.jbidibc.messages.message.GuestRequestUnsubscribeMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseNotifyMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSentMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSubscriptionCountMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSubscriptionMessage;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.messages.utils.ThreadFactoryBuilder;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.model.connection.GatewayConnection;
import org.calnevan.wizard.api.model.connection.event.AccessoryStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.BoosterDiagMessageEvent;
import org.calnevan.wizard.api.model.connection.event.BoosterStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationDriveAcknowledgeMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationDriveManualMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationDriveStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.FeatureMessageEvent;
import org.calnevan.wizard.api.model.connection.event.NodeLostMessageEvent;
import org.calnevan.wizard.api.model.connection.event.SysIdentifyStateMessageEvent;
import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.localhost.event.SubscriberEvent;
import org.calnevan.wizard.localhost.exception.InvalidSubscriptionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHostCalnevanDistributedMessageHandler
    implements CalnevanDistributedMessageListener, CalnevanDistributedMessagePublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalHostCalnevanDistributedMessageHandler.class);

    /**
     * The constructor reads this connection's message subject and marks it local-host enabled.
     * publishMessage casts it to GatewayConnection, so with any other connection type each publish
     * fails with a ClassCastException that is caught and only logged.
     */
    private final CalnevanConnection connection;

    /**
     * Resolves nodes for this handler: by uniqueId or class to find request targets, by address to
     * find event origins, and by address to find the subscriber that a reply is delivered to.
     */
    private final NodeProvider nodeProvider;

    /**
     * Builds the response messages sent from here, apart from GuestResponseNotifyMessage, which
     * publishAsGuestResponseNotifyMessage constructs directly.
     */
    private final CalnevanRequestFactory requestFactory;

    /**
     * This service and switchingNodeService are not called in this class; the constructor only
     * passes them on to the CalnevanResponseSupplier.
     */
    private final CommandStationService commandStationService;

    private final SwitchingNodeService switchingNodeService;

    /**
     * Holds the subscription to the connection's message subject, so shutdown can end event
     * handling with a single dispose.
     */
    private CompositeDisposable compDispMessages = new CompositeDisposable();

    /**
     * Subscribers per message class, changed by prepareSubscription, prepareUnsubscribe and
     * notifyNodeLost. Within a list a subscriber is matched by uniqueId. The receive worker, the
     * computation scheduler and the client view use them at the same time, so the map and its lists
     * are concurrent ones; a loop over a list sees a snapshot.
     */
    protected final Map<MessageClassEnum, List<NodeSubscriptionData>> subscriptions = new ConcurrentHashMap<>();

    /**
     * Unbounded hand-off between the caller of the public handleDistributedMessage and the worker.
     * The caller returns at once, and only the single worker task takes items out, so guest
     * requests are handled one at a time in arrival order.
     */
    private final BlockingQueue<ReceiveMessageContainer> receiveQueue = new LinkedBlockingQueue<>();

    /**
     * The pool has two threads, but the constructor submits only one task, the receive loop;
     * shutdownNow interrupts that task.
     */
    private ScheduledExecutorService receiveQueueWorker;

    /**
     * Loop condition of the receive worker. It is set to true before the task is submitted and to
     * false by shutdown.
     */
    private AtomicBoolean processReceiveQueue = new AtomicBoolean();

    /**
     * Owned by this instance and shut down in shutdown. Keeping it separate lets message events be
     * handled off the connection's emitting thread.
     */
    private final Scheduler computationScheduler;

    /**
     * Emits add and remove events from prepareSubscription and prepareUnsubscribe. As a
     * PublishSubject it gives a new observer only later events, so the current state has to be
     * read from getSubscriptions.
     */
    private PublishSubject<SubscriberEvent> subjectSubscriberEvents;

    /**
     * Handles the payload of a guest send request once handleGuestReqSend has resolved the target
     * and forced the subscription.
     */
    private final CalnevanResponseSupplier calnevanResponseSupplier;

    /**
     * One CalnevanNodeContainer per target node uniqueId, kept in insertion order and filled by
     * getCalnevanNodeContainer.
     */
    private final Map<Long, CalnevanNodeContainer> nodeContainerMap =
        Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * 
     * @param connection
     *            the current connection
     * @param requestFactory
     *            the request factory
     */
    public LocalHostCalnevanDistributedMessageHandler(final CalnevanConnection connection,
        final NodeProvider nodeProvider, final CalnevanRequestFactory requestFactory,
        final NodeService nodeService, final CommandStationService commandStationService,
        final SwitchingNodeService switchingNodeService) {

        LOGGER.info("Create new instance of LocalHostCalnevanDistributedMessageHandler.");

        this.connection = connection;
        this.nodeProvider = nodeProvider;
        this.requestFactory = requestFactory;
        this.commandStationService = commandStationService;
        this.switchingNodeService = switchingNodeService;

        // Created before the receive worker starts, because subscribe handling on that worker
        // emits onto this subject.
        this.subjectSubscriberEvents = PublishSubject.create();

        this.calnevanResponseSupplier = new CalnevanResponseSupplier(this.connection, this.nodeProvider,
            this.requestFactory, nodeService, this.commandStationService, this.switchingNodeService);

        // The thread names carry the given prefix with a running number substituted for %d, which
        // makes these workers easy to tell apart in logs and thread dumps.
        this.computationScheduler =
            RxJavaPlugins.createComputationScheduler(new ThreadFactoryBuilder()
                .setNameFormat("localHostSubjectMessagesWorkers-thread-%d").build());
        // observeOn hands events to the scheduler one at a time, so processMessageEvent never runs
        // concurrently with itself and events keep their order. An error ends this subscription
        // under the Rx contract; it is logged, and no further events are handled.
        Disposable dispMessages =
            this.connection.getSubjectMessages().observeOn(this.computationScheduler)
                .subscribe(me -> {
                    LOGGER.debug("Received message event: {}", me);
                    processMessageEvent(me);
                }, err -> LOGGER.warn("The message subject has signalled an error.", err));
        compDispMessages.add(dispMessages);

        ThreadFactory namedThreadFactory =
            new ThreadFactoryBuilder().setNameFormat("localHostRcvQueueWorkers-thread-%d").build();
        // Threads from this factory get the receive-queue name prefix with their number.
        this.receiveQueueWorker = Executors.newScheduledThreadPool(2, namedThreadFactory);

        // poll returns null after this many milliseconds with an empty queue, so the loop
        // re-checks processReceiveQueue at least once a second even if no interrupt arrives.
        final int receiveTimeout = 1000;
        this.processReceiveQueue.set(true);
        // The only task on the pool; it runs until the flag is cleared or the thread is
        // interrupted.
        receiveQueueWorker.submit(() -> {
            // a simple worker.
            LOGGER.info("Start the receiver queue.");
            boolean run = true;
            while (run && processReceiveQueue.get()) {

                try {
                    ReceiveMessageContainer messageContainer =
                        receiveQueue.poll(receiveTimeout, TimeUnit.MILLISECONDS);
                    if (messageContainer != null) {
                        // Calls the private overload, which dispatches on the message type.
                        handleDistributedMessage(messageContainer);
                    }
                } catch (InterruptedException ex) {
                    // shutdownNow interrupts a blocked poll, which ends the loop here rather than
                    // retrying.
                    run = false;
                    LOGGER.info(
                        "Process receive queue was interrupted and the receiver queue will terminate.");
                } catch (Exception ex) {
                    // Any other failure, including a ClassCastException from a message whose type
                    // does not match its class, is logged without the exception. The loop then
                    // moves on to the next container, so one bad request does not stop the worker.
                    LOGGER.warn("Process receive queue failed. Ignore and continue.");
                }
            }
            LOGGER.info("The receiver queue has finished.");
        });

        // Done last, once the event subscription and the worker are in place.
        this.connection.setLocalHostEnabled(true);
    }

    /**
     * Stops in order: first no new message events, then the receive loop, whose flag is cleared
     * and whose thread is interrupted, then the scheduler. Containers still in receiveQueue are
     * dropped unprocessed. Nothing recreates these parts, so the instance cannot be started again
     * afterwards.
     */
    public void shutdown() {
        LOGGER.info("Shutdown the LocalHostCalnevanDistributedMessageHandler.");

        this.compDispMessages.dispose();

        LOGGER.info("Stop the receiver queue.");
        this.processReceiveQueue.set(false);
        this.receiveQueueWorker.shutdownNow();
        this.computationScheduler.shutdown();
    }

    /**
     * Called by whoever delivers guest messages. It only enqueues the message together with the
     * node it came through, and the worker handles it later on its own thread.
     */
    @Override
    public void handleDistributedMessage(CalnevanNode calnevanNode, CalnevanMessageInterface message) {

        LOGGER.info("handleDistributedMessage, node: {}, message: {}", calnevanNode, message);

        ReceiveMessageContainer messgeContainer = new ReceiveMessageContainer(calnevanNode, message);
        this.receiveQueue.add(messgeContainer);

    }

    /**
     * Dispatches on the unsigned value of the type byte, which ByteUtils.getInt gives. Each cast
     * relies on the type matching the message class, and types other than the three guest requests
     * are ignored.
     */
    private void handleDistributedMessage(ReceiveMessageContainer messgeContainer) {
        CalnevanNode calnevanNode = messgeContainer.getCalnevanNode();
        CalnevanMessageInterface message = messgeContainer.getMessage();

        int type = ByteUtils.getInt(message.getType());

        switch (type) {
            case MessageTypes.MSG_GUEST_REQ_SUBSCRIBE:
                handleGuestReqSubscribe((GuestRequestSubscribeMessage) message, this.connection,
                    calnevanNode);
                break;

            case MessageTypes.MSG_GUEST_REQ_UNSUBSCRIBE:
                handleGuestReqUnsubscribe((GuestRequestUnsubscribeMessage) message, this.connection,
                    calnevanNode);
                break;

            case MessageTypes.MSG_GUEST_REQ_SEND:
                handleGuestReqSend((GuestRequestSendMessage) message, this.connection, calnevanNode);
                break;

            default:
                break;
        }
    }

    /**
     * Records the guest's new class set and then answers with the nodes behind the requested
     * target. The subscriber is identified by the uniqueId cached on the node the request came
     * through, so requests from the same guest update one entry per class.
     */
    protected void handleGuestReqSubscribe(
        GuestRequestSubscribeMessage guestRequestSubscribeMessage, CalnevanConnection connection,
        CalnevanNode calnevanNode) {

        LOGGER.info("Handle the GuestRequestSubscribeMessage: {}", guestRequestSubscribeMessage);

        byte[] originNodeAddress = guestRequestSubscribeMessage.getAddr();
        TargetModeEnum targetMode = guestRequestSubscribeMessage.getTargetMode();
        int subscription = guestRequestSubscribeMessage.getSubscription();
        NodeSubscriptionData nodeSubscriptionData = new NodeSubscriptionData(originNodeAddress,
            targetMode, calnevanNode.getCachedUniqueId(), subscription);

        // The upstream and downstream masks are only logged; the subscription mask alone drives
        // the update.
        int subscriptionUpstream = guestRequestSubscribeMessage.getSubscriptionUpstream();
        int subscriptionDownstream = guestRequestSubscribeMessage.getSubscriptionDownstream();

        // The mask is logged as a 16-digit binary string; for example a mask of 5 becomes
        // Integer.toString(5, 2) = "101", padded to "0000000000000101".
        LOGGER.info(
            "Received subscribe request from node with address: {} ({}) for targetMode: {}, subscriptionUpstream: {}, subscriptionUpstream: {}, subscription: {}",
            NodeUtils.formatAddress(nodeSubscriptionData.getSubscriberAddress()),
            ByteUtils.getUniqueIdAsString(calnevanNode.getCachedUniqueId()), targetMode,
            subscriptionUpstream, subscriptionDownstream,
            StringUtils.leftPad(Integer.toString(subscription, 2), 16, "0"));

        // prepareSubscription also removes a class the guest is registered for when that class is
        // not in this mask. A subscribe therefore replaces the guest's class set rather than
        // adding to it; for example, a guest on all classes that subscribes with only one class
        // bit keeps only that class.
        prepareSubscription(subscription, nodeSubscriptionData);

        try {
            // The target uniqueId and the request number are echoed in the reply, so the guest can
            // match it to this request.
            byte[] uniqueId = guestRequestSubscribeMessage.getTargetUniqueId();
            int ackSequence = guestRequestSubscribeMessage.getNum();
            publishResponseSubscription(targetMode, uniqueId, ackSequence, subscription,
                nodeSubscriptionData);

        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseSubscriptionMessage failed.", ex);
        }
    }

    /**
     * Mirror of handleGuestReqSubscribe, except that prepareUnsubscribe removes only the classes
     * in the mask. The reply uses the same subscription response messages as a subscribe.
     */
    protected void handleGuestReqUnsubscribe(
        GuestRequestUnsubscribeMessage guestRequestUnsubscribeMessage, CalnevanConnection connection,
        CalnevanNode calnevanNode) {

        LOGGER.info("Handle the GuestRequestUnsubscribeMessage: {}", guestRequestUnsubscribeMessage);

        byte[] originNodeAddress = guestRequestUnsubscribeMessage.getAddr();
        TargetModeEnum targetMode = guestRequestUnsubscribeMessage.getTargetMode();
        int subscription = guestRequestUnsubscribeMessage.getSubscription();
        NodeSubscriptionData nodeSubscriptionData = new NodeSubscriptionData(originNodeAddress,
            targetMode, calnevanNode.getCachedUniqueId(), subscription);

        int subscriptionUpstream = guestRequestUnsubscribeMessage.getSubscriptionUpstream();
        int subscriptionDownstream = guestRequestUnsubscribeMessage.getSubscriptionDownstream();

        LOGGER.info(
            "Received unsubscribe request from node with address: {} ({}) for targetMode: {}, subscriptionUpstream: {}, subscriptionUpstream: {}, subscription: {}",
            NodeUtils.formatAddress(nodeSubscriptionData.getSubscriberAddress()),
            ByteUtils.getUniqueIdAsString(calnevanNode.getCachedUniqueId()), targetMode,
            subscriptionUpstream, subscriptionDownstream,
            StringUtils.leftPad(Integer.toString(subscription, 2), 16, "0"));

        // Example: a mask with only the COMMANDSTATION class bit removes the guest from that class
        // and leaves its other classes untouched.
        prepareUnsubscribe(subscription, nodeSubscriptionData);

        try {
            byte[] uniqueId = guestRequestUnsubscribeMessage.getTargetUniqueId();
            int ackSequence = guestRequestUnsubscribeMessage.getNum();
            publishResponseSubscription(targetMode, uniqueId, ackSequence, subscription,
                nodeSubscriptionData);

        } catch (ProtocolException ex) {
            LOGGER.warn("Publish gateResponseSubscriptionMessage failed.", ex);
        }
    }

    /**
     * Resolves the target mode to nodes and, if any resolved, sends one count message followed by
     * one subscription message per node, all with result 0. The subscription has already been
     * recorded by the caller, so it stays in effect whatever this lookup finds. Only an
     * unsupported target mode reaches the catch block, which sends a single count and subscription
     * pair with the exception's result.
     */
    protected void publishResponseSubscription(TargetModeEnum targetMode, byte[] targetModeUniqueId,
        int ackSequence, int subscription, NodeSubscriptionData nodeSubscriptionData) {

        int result = 0x00;
        try {
            // find the node that is addressed
            List<NodeInterface> nodes = new ArrayList<>();
            // UID and TOP each resolve at most one node, while the class-based modes take every
            // node the provider reports for that class.
            switch (targetMode) {
                case CALNEVAN_TARGET_MODE_UID:
                    LOGGER.info("Publish gateway response, uniqueId: {}",
                        ByteUtils.convertUniqueIdToString(targetModeUniqueId));
                    // The uniqueId comes from the request; the lookup ignores its class part, as
                    // the method name states.
                    NodeInterface node = this.nodeProvider.findNodeByUniqueIdWithoutClass(targetModeUniqueId);
                    if (node == null) {
                        LOGGER.warn("No node found with uniqueId: {}",
                            ByteUtils.convertUniqueIdToString(targetModeUniqueId));
                        result = 0xff;
                    }
                    else {
                        nodes.add(node);
                    }
                    break;

                case CALNEVAN_TARGET_MODE_DCCGEN:
                    List<NodeInterface> dccGenNodes = this.nodeProvider.findNodesByClass(ClassIdEnum.BIT_DCC_GEN_DRIVE_AND_SWITCH);
                    if (CollectionUtils.isEmpty(dccGenNodes)) {
                        LOGGER.warn("No DCCGEN node found.");
                        result = 0xff;
                    }
                    else {
                        nodes.addAll(dccGenNodes);
                    }
                    break;

                case CALNEVAN_TARGET_MODE_BOOSTER:
                    List<NodeInterface> boosterNodes = this.nodeProvider.findNodesByClass(ClassIdEnum.BIT_BOOSTER);
                    if (CollectionUtils.isEmpty(boosterNodes)) {
                        LOGGER.warn("No BOOSTER node found.");
                        result = 0xff;
                    }
                    else {
                        nodes.addAll(boosterNodes);
                    }
                    break;

                case CALNEVAN_TARGET_MODE_ACCESSORY:
                    List<NodeInterface> accessoryNodes = this.nodeProvider.findNodesByClass(ClassIdEnum.BIT_ACCESSORY);
                    if (CollectionUtils.isEmpty(accessoryNodes)) {
                        LOGGER.warn("No ACCESSORY node found.");
                        result = 0xff;
                    }
                    else {
                        nodes.addAll(accessoryNodes);
                    }
                    break;

                case CALNEVAN_TARGET_MODE_SWITCH:
                    List<NodeInterface> switchNodes = this.nodeProvider.findNodesByClass(ClassIdEnum.BIT_SWITCHING);
                    if (CollectionUtils.isEmpty(switchNodes)) {
                        LOGGER.warn("No SWITCHING node found.");
                        result = 0xff;
                    }
                    else {
                        nodes.addAll(switchNodes);
                    }
                    break;

                case CALNEVAN_TARGET_MODE_TOP:
                    NodeInterface node1 = this.nodeProvider.findNodeByAddress(Node.ROOTNODE_ADDR);
                    if (node1 == null) {
                        LOGGER.warn("No root node found!");
                        result = 0xff;
                    }
                    else {
                        nodes.add(node1);
                    }

                    break;

                default:
                    LOGGER.warn("Unsupported targetMode detected: {}", targetMode);
                    // The value passed here is the result the catch block below sends back to the
                    // guest.
                    throw new InvalidSubscriptionException(0xff,
                        "Unsupported targetMode detected: " + targetMode);
            }

            if (!nodes.isEmpty()) {
                // publish the count of resolved nodes
                int nodeCount = nodes.size();
                try {
                    // The count message echoes the requested target uniqueId, while each per-node
                    // message below carries the uniqueId of the node that was resolved.
                    GuestResponseSubscriptionCountMessage guestResponseSubscriptionCountMessage =
                        this.requestFactory.createGuestResponseSubscriptionCountMessage(
                            nodeSubscriptionData.getSubscriberAddress(), 0x00, targetMode,
                            targetModeUniqueId, ackSequence, result, nodeCount);

                    publishMessage(nodeSubscriptionData, guestResponseSubscriptionCountMessage);
                } catch (ProtocolException ex) {
                    LOGGER.warn("Publish guestResponseSubscriptionCountMessage failed.", ex);
                }

                // publish resolved node for the requested target mode
                for (NodeInterface node : nodes) {

                    try {
                        // get the targetModeUniqueId
                        byte[] nodeUniqueId = NodeUtils.getTargetModeUniqueId(node.getUniqueId());
                        GuestResponseSubscriptionMessage guestResponseSubscriptionMessage =
                            this.requestFactory.createGuestResponseSubscriptionMessage(
                                nodeSubscriptionData.getSubscriberAddress(), 0x00, targetMode,
                                nodeUniqueId, ackSequence, result, subscription);

                        // A failure for one node is logged inside the loop, so the remaining nodes
                        // still get their message.
                        publishMessage(nodeSubscriptionData, guestResponseSubscriptionMessage);
                    } catch (ProtocolException ex) {
                        LOGGER.warn("Publish guestResponseSubscriptionMessage failed.", ex);
                    }
                }
            }
        } catch (InvalidSubscriptionException ex) {
            LOGGER.warn("The subscription is not supported.", ex);

            // On this path no node list exists; the count is fixed at 1 and the requested uniqueId
            // is echoed, so the guest still gets one count and one subscription message carrying
            // the error result.
            int nodeCount = 1;
            result = ex.getResult();
            try {
                GuestResponseSubscriptionCountMessage guestResponseSubscriptionCountMessage =
                    this.requestFactory.createGuestResponseSubscriptionCountMessage(
                        nodeSubscriptionData.getSubscriberAddress(), 0x00, targetMode,
                        targetModeUniqueId, ackSequence, result, nodeCount);

                publishMessage(nodeSubscriptionData, guestResponseSubscriptionCountMessage);
            } catch (ProtocolException ex1) {
                LOGGER.warn("Publish guestResponseSubscriptionCountMessage failed.", ex1);
            }

            try {
                GuestResponseSubscriptionMessage guestResponseSubscriptionMessage =
                    this.requestFactory.createGuestResponseSubscriptionMessage(
                        nodeSubscriptionData.getSubscriberAddress(), 0x00, targetMode,
                        targetModeUniqueId, ackSequence, result, subscription);

                publishMessage(nodeSubscriptionData, guestResponseSubscriptionMessage);
            } catch (ProtocolException ex1) {
                LOGGER.warn("Publish guestResponseSubscriptionMessage failed.", ex1);
            }

        }
    }

    /**
     * Walks every message class except NOTHING and updates that class's list for one guest,
     * matched by subscriber uniqueId. A guest registered in a class that is not set in the mask is
     * removed, and a guest registered in a class that is set stays as it is. Each change emits one
     * SubscriberEvent carrying that class's type value.
     */
    protected void prepareSubscription(int subscriptionClasses,
        NodeSubscriptionData nodeSubscriptionData) {

        for (MessageClassEnum messageClass : MessageClassEnum.values()) {
            if (messageClass == MessageClassEnum.CALNEVAN_MESSAGE_CLASS_NOTHING) {
                continue;
            }
            // Whether this class is set in the requested mask.
            boolean isActive = MessageClassEnum.isAnyActive(messageClass, subscriptionClasses);

            LOGGER.info("Current subscription message class: {}, isActive: {}", messageClass,
                isActive);

            // The try wraps one class at a time, so a failure is logged and the walk goes on with
            // the next class.
            try {
                List<NodeSubscriptionData> subscriptionDataList = this.subscriptions.get(messageClass);

                // The first subscriber of a class creates its list. It is a CopyOnWriteArrayList,
                // so notifiers iterating the list see a fixed snapshot while this method changes
                // it.
                if (subscriptionDataList == null) {
                    LOGGER.info(
                        "No existing subscriptions for message class found: {}, current nodeSubscriptionData: {}",
                        messageClass, nodeSubscriptionData);
                    if (!isActive) {
                        LOGGER.info("The subscription is not active.");
                    }
                    else {
                        subscriptionDataList = new CopyOnWriteArrayList<>();
                        this.subscriptions.put(messageClass, subscriptionDataList);

                        subscriptionDataList.add(nodeSubscriptionData);

                        // The event carries the bit of the class that changed, as the replay of
                        // getSubscriptions does, not the whole mask of the request.
                        this.subjectSubscriberEvents.onNext(new SubscriberEvent(
                            SubscriberEvent.SubscribeAction.add,
                            nodeSubscriptionData.getSubscriberAddress(), messageClass.getTypeValue())
                                .withUniqueId(nodeSubscriptionData.getSubscriberUniqueId()));
                    }
                }
                else {
                    LOGGER.info("Found existing subscriptions for message class: {}", messageClass);

                    // find by uniqueId
                    NodeSubscriptionData existingSubscriptionData = IterableUtils.find(
                        subscriptionDataList,
                        data -> Objects.equals(data.getSubscriberUniqueId(),
                            nodeSubscriptionData.getSubscriberUniqueId()));

                    // When the guest is already present and the class stays active, the stored
                    // entry is kept unchanged, so a different address or target mode in the new
                    // request is not recorded for this class.
                    if (existingSubscriptionData != null) {
                        LOGGER.info("The original uniqueId is registered already: {}",
                            ByteUtils.formatHexUniqueId(
                                nodeSubscriptionData.getSubscriberUniqueId()));

                        if (!isActive) {
                            LOGGER.info("Remove subscription for messageClass: {}", messageClass);
                            // The entry found by uniqueId is removed, not the new request's data.
                            subscriptionDataList.remove(existingSubscriptionData);

                            // The event names the new request's address and uniqueId, which can
                            // differ from the address stored in the entry that was removed.
                            this.subjectSubscriberEvents.onNext(new SubscriberEvent(
                                SubscriberEvent.SubscribeAction.remove,
                                nodeSubscriptionData.getSubscriberAddress(), messageClass.getTypeValue())
                                    .withUniqueId(nodeSubscriptionData.getSubscriberUniqueId()));
                        }
                        else {
                            LOGGER.info("The subscription is still active: {}", messageClass);
                        }
                    }
                    else {
                        LOGGER.info("Register uniqueId: {}, messageClass: {}",
                            ByteUtils.formatHexUniqueId(
                                nodeSubscriptionData.getSubscriberUniqueId()),
                            messageClass);
                        subscriptionDataList.add(nodeSubscriptionData);

                        // The event carries the bit of the class that changed, as the replay of
                        // getSubscriptions does, not the whole mask of the request.
                        this.subjectSubscriberEvents.onNext(new SubscriberEvent(
                            SubscriberEvent.SubscribeAction.add,
                            nodeSubscriptionData.getSubscriberAddress(), messageClass.getTypeValue())
                                .withUniqueId(nodeSubscriptionData.getSubscriberUniqueId()));
                    }
                }
            } catch (Exception ex) {
                LOGGER.warn("Prepare subscriptions failed.", ex);
            }
        }
    }

    /**
     * Walks the same classes as prepareSubscription, but here a class set in the mask removes the
     * guest's entry, and classes outside the mask are left alone. It never creates a list or adds
     * an entry.
     */
    protected void prepareUnsubscribe(int subscriptionClasses,
        NodeSubscriptionData nodeSubscriptionData) {
        for (MessageClassEnum messageClass : MessageClassEnum.values()) {
            if (messageClass == MessageClassEnum.CALNEVAN_MESSAGE_CLASS_NOTHING) {
                continue;
            }
            boolean isActive = MessageClassEnum.isAnyActive(messageClass, subscriptionClasses);

            LOGGER.info("Current subscription message class: {}, isActive: {}", messageClass,
                isActive);

            try {
                List<NodeSubscriptionData> subscriptionDataList = this.subscriptions.get(messageClass);

                if (subscriptionDataList == null) {
                    LOGGER.info(
                        "No existing subscriptions for message class found: {}, current nodeSubscriptionData: {}",
                        messageClass, nodeSubscriptionData);
                }
                else {
                    LOGGER.info("Found existing subscriptions for message class: {}", messageClass);

                    // find by uniqueId
                    NodeSubscriptionData existingSubscriptionData = IterableUtils.find(
                        subscriptionDataList,
                        data -> Objects.equals(data.getSubscriberUniqueId(),
                            nodeSubscriptionData.getSubscriberUniqueId()));

                    if (existingSubscriptionData != null) {
                        LOGGER.info("The original uniqueId is registered already: {}",
                            ByteUtils.formatHexUniqueId(
                                nodeSubscriptionData.getSubscriberUniqueId()));

                        // Inverse of prepareSubscription: here an active class is the one to
                        // remove.
                        if (isActive) {
                            LOGGER.info("Remove subscription for messageClass: {}", messageClass);
                            subscriptionDataList.remove(existingSubscriptionData);

                            // Emitted once per class the guest actually left, with that class's
                            // type value.
                            this.subjectSubscriberEvents
                                .onNext(new SubscriberEvent(SubscriberEvent.SubscribeAction.remove,
                                    nodeSubscriptionData.getSubscriberAddress(),
                                    messageClass.getTypeValue())
                                        .withUniqueId(nodeSubscriptionData.getSubscriberUniqueId()));
                        }
                        else {
                            LOGGER.info("The subscription is still active: {}", messageClass);
                        }
                    }
                    else {
                        // A guest that is not subscribed has nothing to end in this class.
                        LOGGER.info("The uniqueId is not registered: {}, messageClass: {}",
                            ByteUtils.formatHexUniqueId(
                                nodeSubscriptionData.getSubscriberUniqueId()),
                            messageClass);
                    }
                }
            } catch (Exception ex) {
                LOGGER.warn("Prepare subscriptions failed.", ex);
            }
        }
    }

    /**
     * Get-or-create under the map's own lock, so two threads asking for the same uniqueId get one
     * shared container. Nothing here removes entries, so the map holds one container for each
     * distinct target uniqueId seen so far.
     */
    private CalnevanNodeContainer getCalnevanNodeContainer(Long uniqueId) {
        CalnevanNodeContainer calnevanNodeContainer = null;

        synchronized (this.nodeContainerMap) {
            calnevanNodeContainer = this.nodeContainerMap.get(uniqueId);

            if (calnevanNodeContainer == null) {
                calnevanNodeContainer = new CalnevanNodeContainer(uniqueId);
                this.nodeContainerMap.put(uniqueId, calnevanNodeContainer);
            }
        }
        return calnevanNodeContainer;
    }

    /**
     * Resolves the target node, force-subscribes the sending guest to all class bits, and hands
     * the request on to the response supplier. If no target resolves, it only replies with result
     * 0xff and returns, so nothing is subscribed or processed.
     */
    protected void handleGuestReqSend(GuestRequestSendMessage guestRequestSendMessage,
        CalnevanConnection connection, CalnevanNode calnevanNode) {

        LOGGER.info("Handle the GuestRequestSendMessage: {}", guestRequestSendMessage);
        byte[] originNodeAddress = guestRequestSendMessage.getAddr();
        TargetModeEnum targetMode = guestRequestSendMessage.getTargetMode();

        // find the node that represents the targetMode
        NodeInterface targetNode;
        try {
            targetNode = findNodeByTargetMode(guestRequestSendMessage, targetMode);
            LOGGER.info("Resolved the target node: {}, targetMode: {}", targetNode, targetMode);
        } catch (ProtocolException ex) {
            LOGGER.warn("Find node by targetMode failed. Discard handle message: {}",
                guestRequestSendMessage, ex);

            // The reply echoes the request number, so the guest can match the failure to its
            // request.
            int result = 0xff;
            int ackSequence = guestRequestSendMessage.getNum();
            try {
                GuestResponseSentMessage guestResponseSentMessage =
                    this.requestFactory.createGuestResponseSentMessage(originNodeAddress, 0x00,
                        targetMode, new byte[] {0, 0, 0, 0, 0}, ackSequence, result);

                // Built only to address this reply; publishMessage looks up the node by address,
                // and the uniqueId 0L here appears only in its log line.
                NodeSubscriptionData nodeSubscriptionData = new NodeSubscriptionData(
                    originNodeAddress, targetMode, 0L, null);

                publishMessage(nodeSubscriptionData, guestResponseSentMessage);
            } catch (ProtocolException ex1) {
                LOGGER.info("Process command from wrapped message failed.", ex1);
            }
            return;
        }

        // get the origin node
        NodeInterface originNode = this.nodeProvider.findNodeByAddress(originNodeAddress);
        LOGGER.info("Resolved the origin node: {}", originNode);

        // get the CalnevanNodeContainer for the node
        CalnevanNodeContainer calnevanNodeContainer =
            getCalnevanNodeContainer(targetNode.getUniqueId());

        // The subscriber is named by the uniqueId of the node the request came from, as on subscribe,
        // so one guest is one subscriber; originNode may be null.
        NodeSubscriptionData nodeSubscriptionData =
            new NodeSubscriptionData(originNodeAddress, targetMode, calnevanNode.getCachedUniqueId(), null);

        // force a subscription of all message classes for the current address
        LOGGER.info("Force subscription, nodeSubscriptionData: {}", nodeSubscriptionData);
        // (0x01 << 16) - 1 = 65536 - 1 = 65535 = 0xFFFF, the low sixteen bits all set. Because
        // prepareSubscription keeps the registered classes that are in the mask, a send widens a
        // narrower earlier subscribe of this guest to all classes these bits cover.
        int subscription = (0x01 << 16) - 1;
        prepareSubscription(subscription, nodeSubscriptionData);

        LOGGER.info("Current originNodeAddress: {}, targetMode: {}", originNodeAddress, targetMode);
        // This handler is passed as the publisher, so the supplier's replies go out through
        // publishMessage and publishAsGuestResponseNotifyMessage.
        this.calnevanResponseSupplier.processMessages(this.requestFactory, guestRequestSendMessage,
            targetNode, targetMode, nodeSubscriptionData, calnevanNodeContainer, this);
    }

    /**
     * For class-based modes only the first node found is used, whereas publishResponseSubscription
     * addresses all of them. Throws ProtocolException whenever nothing resolves.
     */
    private NodeInterface findNodeByTargetMode(CalnevanGuestMessage guestMessage,
        TargetModeEnum targetMode) throws ProtocolException {
        NodeInterface node = null;

        LOGGER.info("Find node by targetMode: {}", targetMode);

        switch (targetMode) {
            case CALNEVAN_TARGET_MODE_UID:
                // The uniqueId is taken from the guest message, as in publishResponseSubscription.
                node = this.nodeProvider.findNodeByUniqueIdWithoutClass(guestMessage.getTargetUniqueId());
                break;

            case CALNEVAN_TARGET_MODE_DCCGEN:
                List<NodeInterface> dccGenNodes = this.nodeProvider.findNodesByClass(ClassIdEnum.BIT_DCC_GEN_DRIVE_AND_SWITCH);
                if (CollectionUtils.isNotEmpty(dccGenNodes)) {
                    node = dccGenNodes.get(0);
                }
                break;

            case CALNEVAN_TARGET_MODE_BOOSTER:
                List<NodeInterface> boosterNodes = this.nodeProvider.findNodesByClass(ClassIdEnum.BIT_BOOSTER);
                if (CollectionUtils.isNotEmpty(boosterNodes)) {
                    node = boosterNodes.get(0);
                }
                break;

            case CALNEVAN_TARGET_MODE_ACCESSORY:
                List<NodeInterface> accessoryNodes = this.nodeProvider.findNodesByClass(ClassIdEnum.BIT_ACCESSORY);
                if (CollectionUtils.isNotEmpty(accessoryNodes)) {
                    node = accessoryNodes.get(0);
                }
                break;

            case CALNEVAN_TARGET_MODE_SWITCH:
                List<NodeInterface> switchNodes = this.nodeProvider.findNodesByClass(ClassIdEnum.BIT_SWITCHING);
                if (CollectionUtils.isNotEmpty(switchNodes)) {
                    node = switchNodes.get(0);
                }
                break;

            case CALNEVAN_TARGET_MODE_TOP:
                node = this.nodeProvider.findNodeByAddress(Node.ROOTNODE_ADDR);
                break;

            // An unsupported mode leaves node null, so it ends in the same ProtocolException as a
            // node that was not found.
            default:
                LOGGER.warn("Unsupported target mode detected: {}", targetMode);
                break;
        }

        LOGGER.info("The found node: {}", node);

        if (node == null) {
            throw new ProtocolException("Requested node not found.");
        }

        return node;
    }

    /**
     * Runs on the computation scheduler. It routes each event type to the notifier for its message
     * class: identify state to SYSTEM, feature to FEATURE_AND_USER, booster state and diagnostics
     * to BOOSTER, accessory state to ACCESSORY, and command station events to COMMANDSTATION. A
     * lost node instead prunes the subscriptions, and other types are ignored.
     */
    private void processMessageEvent(AbstractMessageEvent me) {
        switch (me.getMessageType()) {
            case MessageTypes.MSG_SYS_IDENTIFY_STATE:
                notifySystemSubscribers((SysIdentifyStateMessageEvent) me);
                break;

            case MessageTypes.MSG_NODE_LOST:
                notifyNodeLost((NodeLostMessageEvent) me);
                break;

            case MessageTypes.MSG_FEATURE:
                notifyFeatureAndUserSubscribers((FeatureMessageEvent) me);
                break;

            case MessageTypes.MSG_BOOST_STAT:
                notifyBoosterSubscribers((BoosterStateMessageEvent) me);
                break;

            case MessageTypes.MSG_BOOST_DIAGNOSTIC:
                notifyBoosterSubscribers((BoosterDiagMessageEvent) me);
                break;

            case MessageTypes.MSG_ACCESSORY_STATE:
                notifyAccessorySubscribers((AccessoryStateMessageEvent) me);
                break;

            case MessageTypes.MSG_CS_STATE:
                notifyCommandStationSubscribers((CommandStationStateMessageEvent) me);
                break;

            case MessageTypes.MSG_CS_DRIVE_ACK:
                notifyCommandStationSubscribers((CommandStationDriveAcknowledgeMessageEvent) me);
                break;

            case MessageTypes.MSG_CS_DRIVE_MANUAL:
                notifyCommandStationSubscribers((CommandStationDriveManualMessageEvent) me);
                break;

            case MessageTypes.MSG_CS_DRIVE_STATE:
                notifyCommandStationSubscribers((CommandStationDriveStateMessageEvent) me);
                break;

            default:
                break;
        }
    }

    /**
     * Removes every subscription entry whose address equals the lost node's address, or for which
     * NodeUtils.isSubNode holds with the lost address, in every class. Unlike prepareSubscription
     * and prepareUnsubscribe, it emits no SubscriberEvent for these removals.
     */
    private void notifyNodeLost(NodeLostMessageEvent me) {
        LOGGER.info("Node lost: {}", me.getNode());

        byte[] nodeAddress = me.getNode().getAddr();

        // remove the node from all subscriptions
        for (Map.Entry<MessageClassEnum, List<NodeSubscriptionData>> entry : this.subscriptions
            .entrySet()) {

            // Iterate over a copy because entries are removed from the live list inside the loop.
            // Lists that become empty stay in the map.
            List<NodeSubscriptionData> subscriptionDataList =
                new ArrayList<>(entry.getValue());
            for (NodeSubscriptionData subscriptionData : subscriptionDataList) {
                if (ByteUtils.arrayEquals(subscriptionData.getSubscriberAddress(), nodeAddress)
                    || NodeUtils.isSubNode(nodeAddress, subscriptionData.getSubscriberAddress())) {
                    LOGGER.info("Remove address: {}",
                        NodeUtils.formatAddress(subscriptionData.getSubscriberAddress()));
                    entry.getValue().remove(subscriptionData);
                }
            }
        }
    }

    /**
     * Returns the live list, or an empty list for a class nobody has subscribed to, so callers can
     * test isEmpty without a null check.
     */
    private List<NodeSubscriptionData> getSubscriptionDataList(MessageClassEnum messageClass) {
        List<NodeSubscriptionData> subscriptionDataList = this.subscriptions.get(messageClass);
        return subscriptionDataList != null ? subscriptionDataList : Collections.emptyList();
    }

    /**
     * The response is built and the origin looked up only when FEATURE_AND_USER has subscribers.
     * The response reuses the event's address, message number and feature.
     */
    private void notifyFeatureAndUserSubscribers(FeatureMessageEvent me) {

        LOGGER.info("Publish the feature message event to the guests: {}", me);
        try {
            List<NodeSubscriptionData> subscriptionDataList =
                getSubscriptionDataList(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_FEATURE_AND_USER);
            LOGGER.info("Fetched subscriptions for class FEATURE_AND_USER: {}", subscriptionDataList);

            if (!subscriptionDataList.isEmpty()) {
                Feature feature = me.getFeature();
                byte[] nodeAddress = me.getAddress();
                int messageNum = me.getMessageNum();

                // get the origin node that produced the message
                NodeInterface originNode = this.nodeProvider.findNodeByAddress(me.getAddress());

                CalnevanMessageInterface featureResponse = this.requestFactory
                    .createFeatureResponse(nodeAddress, messageNum, feature);

                publishAsGuestResponseNotifyMessage(originNode, featureResponse,
                    subscriptionDataList);
            }
        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseNotifyMessage failed.", ex);
        }
    }

    /**
     * Same pattern for the SYSTEM class: the identify state is rebuilt as a response and sent to
     * the subscribers only if there are any.
     */
    private void notifySystemSubscribers(SysIdentifyStateMessageEvent me) {
        try {
            List<NodeSubscriptionData> subscriptionDataList =
                getSubscriptionDataList(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_SYSTEM);
            LOGGER.info("Fetched subscriptions for class SYSTEM: {}", subscriptionDataList);

            if (!subscriptionDataList.isEmpty()) {
                IdentifyState identifyState = me.getIdentifyState();
                byte[] nodeAddress = me.getAddress();
                int messageNum = me.getMessageNum();

                // get the origin node that produced the message
                NodeInterface originNode = this.nodeProvider.findNodeByAddress(me.getAddress());

                CalnevanMessageInterface identifyStateResponse = this.requestFactory
                    .createSysIdentifyStateResponse(nodeAddress, messageNum, identifyState);

                publishAsGuestResponseNotifyMessage(originNode, identifyStateResponse,
                    subscriptionDataList);
            }
        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseNotifyMessage failed.", ex);
        }
    }

    /**
     * Same pattern for the COMMANDSTATION class, carrying the command station state.
     */
    private void notifyCommandStationSubscribers(CommandStationStateMessageEvent me) {

        try {
            List<NodeSubscriptionData> subscriptionDataList =
                getSubscriptionDataList(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION);
            LOGGER.info("Fetched subscriptions for class COMMANDSTATION: {}", subscriptionDataList);

            if (!subscriptionDataList.isEmpty()) {
                CommandStationState csState = me.getCommandStationState();
                byte[] nodeAddress = me.getAddress();
                int messageNum = me.getMessageNum();

                // get the origin node that produced the message
                NodeInterface originNode = this.nodeProvider.findNodeByAddress(me.getAddress());

                CalnevanMessageInterface csStateResponse = this.requestFactory
                    .createCommandStationStateResponse(nodeAddress, messageNum, csState);

                publishAsGuestResponseNotifyMessage(originNode, csStateResponse,
                    subscriptionDataList);
            }
        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseNotifyMessage failed.", ex);
        }

    }

    /**
     * Drive acknowledgements also go to COMMANDSTATION subscribers; the response carries the
     * acknowledged message number taken from the event.
     */
    private void notifyCommandStationSubscribers(CommandStationDriveAcknowledgeMessageEvent me) {
        try {
            List<NodeSubscriptionData> subscriptionDataList =
                getSubscriptionDataList(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION);
            LOGGER.info("Fetch subscriptions for class COMMANDSTATION: {}", subscriptionDataList);

            if (!subscriptionDataList.isEmpty()) {
                byte[] nodeAddress = me.getAddress();
                int messageNum = me.getMessageNum();

                // get the origin node that produced the message
                NodeInterface originNode = this.nodeProvider.findNodeByAddress(me.getAddress());

                DriveAcknowledge driveAckn = me.getDriveAcknowledge();
                int dccAddress = me.getDccAddress();
                Integer acknowledgedMessageNumber = me.getAcknowledgedMessageNumber();

                // The DCC address is wrapped in AddressData with a null second argument.
                CalnevanMessageInterface driveAckResponse =
                    this.requestFactory.createCommandStationDriveAckResponse(nodeAddress, messageNum,
                        new AddressData(dccAddress, null), driveAckn, acknowledgedMessageNumber);

                publishAsGuestResponseNotifyMessage(originNode, driveAckResponse,
                    subscriptionDataList);
            }
        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseNotifyMessage failed.", ex);
        }

    }

    /**
     * Unlike the notifiers above, this one builds the response before checking for subscribers. An
     * empty list is left to publishAsGuestResponseNotifyMessage, which then only logs.
     */
    private void notifyCommandStationSubscribers(CommandStationDriveManualMessageEvent me) {

        try {
            byte[] nodeAddress = me.getAddress();
            int messageNum = me.getMessageNum();

            // get the origin node that produced the message
            NodeInterface originNode = this.nodeProvider.findNodeByAddress(me.getAddress());

            DriveState driveState = me.getDriveState();

            CalnevanMessageInterface driveManualResponse = this.requestFactory
                .createCommandStationDriveManualResponse(nodeAddress, messageNum, driveState);

            List<NodeSubscriptionData> subscriptionDataList =
                getSubscriptionDataList(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION);
            LOGGER.info("Fetch subscriptions for class COMMANDSTATION: {}", subscriptionDataList);

            publishAsGuestResponseNotifyMessage(originNode, driveManualResponse, subscriptionDataList);
        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseNotifyMessage failed.", ex);
        }

    }

    /**
     * Like the drive-manual case, but the response also carries the event's opCode.
     */
    private void notifyCommandStationSubscribers(CommandStationDriveStateMessageEvent me) {

        try {
            byte[] nodeAddress = me.getAddress();
            int messageNum = me.getMessageNum();

            // get the origin node that produced the message
            NodeInterface originNode = this.nodeProvider.findNodeByAddress(me.getAddress());

            int opCode = me.getOpCode();
            DriveState driveState = me.getDriveState();

            CalnevanMessageInterface driveStateResponse = this.requestFactory
                .createCommandStationDriveStateResponse(nodeAddress, messageNum, opCode, driveState);

            List<NodeSubscriptionData> subscriptionDataList =
                getSubscriptionDataList(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION);
            LOGGER.info("Fetch subscriptions for class COMMANDSTATION: {}", subscriptionDataList);

            publishAsGuestResponseNotifyMessage(originNode, driveStateResponse, subscriptionDataList);
        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseNotifyMessage failed.", ex);
        }
    }

    /**
     * Accessory state goes to ACCESSORY subscribers, and only the active aspect and three detail
     * bytes are taken from the state.
     */
    private void notifyAccessorySubscribers(AccessoryStateMessageEvent me) {
        try {
            List<NodeSubscriptionData> subscriptionDataList =
                getSubscriptionDataList(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_ACCESSORY);
            LOGGER.info("Fetch subscriptions for class ACCESSORY: {}", subscriptionDataList);
            if (!subscriptionDataList.isEmpty()) {

                AccessoryState accessoryState = me.getAccessoryState();
                byte[] nodeAddress = me.getAddress();
                int messageNum = me.getMessageNum();

                // get the origin node that produced the message
                NodeInterface originNode = this.nodeProvider.findNodeByAddress(me.getAddress());

                int accessoryNumber = me.getAccessoryNumber();
                Integer aspect = accessoryState.getActiveAspect();

                // The three value bytes are the total, the execute byte and the low byte of wait;
                // for example a wait of 300 (0x012C) is sent as 0x2C.
                byte[] value = new byte[] {accessoryState.getTotal(),
                    accessoryState.getExecute(), ByteUtils.getLowByte(accessoryState.getWait())};
                CalnevanMessageInterface accessoryStateResponse =
                    this.requestFactory.createAccessoryStateResponse(nodeAddress, messageNum,
                        accessoryNumber, aspect, value);

                publishAsGuestResponseNotifyMessage(originNode, accessoryStateResponse,
                    subscriptionDataList);
            }
        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseNotifyMessage failed.", ex);
        }
    }

    /**
     * Booster state is built unconditionally and sent to BOOSTER subscribers; an empty list ends
     * in a log line further down.
     */
    private void notifyBoosterSubscribers(BoosterStateMessageEvent me) {
        try {

            BoosterState boosterState = me.getBoosterState();
            byte[] nodeAddress = me.getAddress();
            int messageNum = me.getMessageNum();

            // get the origin node that produced the message
            NodeInterface originNode = this.nodeProvider.findNodeByAddress(me.getAddress());

            CalnevanMessageInterface boostStateResponse =
                this.requestFactory.createBoosterStateResponse(nodeAddress, messageNum, boosterState);

            List<NodeSubscriptionData> subscriptionDataList =
                getSubscriptionDataList(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_BOOSTER);
            LOGGER.info("Fetch subscriptions for class BOOSTER: {}", subscriptionDataList);

            publishAsGuestResponseNotifyMessage(originNode, boostStateResponse, subscriptionDataList);
        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseNotifyMessage failed.", ex);
        }
    }

    /**
     * Diagnostics carry current, voltage and temperature from the event and go to the same BOOSTER
     * subscribers as the booster state.
     */
    private void notifyBoosterSubscribers(BoosterDiagMessageEvent me) {
        try {
            byte[] nodeAddress = me.getAddress();
            int messageNum = me.getMessageNum();

            // get the origin node that produced the message
            NodeInterface originNode = this.nodeProvider.findNodeByAddress(me.getAddress());

            int current = me.getCurrent();
            int voltage = me.getVoltage();
            int temperature = me.getTemperature();

            CalnevanMessageInterface boostDiagResponse = this.requestFactory
                .createBoosterDiagnosticResponse(nodeAddress, messageNum, current, voltage, temperature);

            List<NodeSubscriptionData> subscriptionDataList =
                getSubscriptionDataList(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_BOOSTER);

            publishAsGuestResponseNotifyMessage(originNode, boostDiagResponse, subscriptionDataList);
        } catch (ProtocolException ex) {
            LOGGER.warn("Publish guestResponseNotifyMessage failed.", ex);
        }
    }

    /**
     * Wraps one inner message for each subscriber. The wrapper always uses UID target mode with
     * the origin node's uniqueId and copies the inner message's number and content. The
     * subscriber's own target mode is only logged. Without a known origin, nothing is sent.
     */
    @Override
    public void publishAsGuestResponseNotifyMessage(final NodeInterface originNode,
        final CalnevanMessageInterface calnevanMessage,
        final List<NodeSubscriptionData> subscriptionDataList) throws ProtocolException {
        if (originNode == null) {
            // A message of a node that is not (or no longer) known can not name its origin.
            LOGGER.warn("The origin node is not known, the message is not published: {}", calnevanMessage);
        }
        else if (CollectionUtils.isNotEmpty(subscriptionDataList)) {
            // publish the notify message to every subscriber
            for (final NodeSubscriptionData nodeSubscriptionData : subscriptionDataList) {
                byte[] nodeAddress = nodeSubscriptionData.getSubscriberAddress();
                TargetModeEnum targetMode = nodeSubscriptionData.getTargetMode();

                LOGGER.info("Prepared nodeAddress: {}, targetMode: {}, calnevanMessage: {}",
                    NodeUtils.formatAddress(nodeAddress), targetMode, calnevanMessage);

                // A new wrapper is needed per subscriber, because publishMessage overwrites the
                // address of the message it is given.
                GuestResponseNotifyMessage gateResponseNotifyMessage =
                    new GuestResponseNotifyMessage(nodeAddress, 0x00,
                        TargetModeEnum.CALNEVAN_TARGET_MODE_UID,
                        NodeUtils.getTargetModeUniqueId(TargetModeEnum.CALNEVAN_TARGET_MODE_UID,
                            originNode.getUniqueId()),
                        calnevanMessage.getNum(), calnevanMessage.getMessageContent());

                publishMessage(nodeSubscriptionData, gateResponseNotifyMessage);
            }
        }
        else {
            LOGGER.info("No subscribers for calnevanMessage: {}", calnevanMessage);
        }
    }

    /**
     * Sends one message to one subscriber, found by the subscriber's address. If no node has that
     * address, the method only logs, and every exception is caught and logged, so callers never
     * learn whether the message was sent.
     */
    @Override
    public void publishMessage(final NodeSubscriptionData nodeSubscriptionData,
        final CalnevanMessageInterface calnevanMessage) {
        LOGGER.info("Publish message, current subscriber address: {}, subscriber uniqueId: {}",
            NodeUtils.formatAddress(nodeSubscriptionData.getSubscriberAddress()),
            ByteUtils.getUniqueIdAsString(nodeSubscriptionData.getSubscriberUniqueId()));
        try {
            NodeInterface node =
                this.nodeProvider.findNodeByAddress(nodeSubscriptionData.getSubscriberAddress());

            GatewayConnection gatewayConnection = (GatewayConnection) this.connection;
            if (node != null) {
                // Overwrites the address the message was built with, so the message goes to the
                // subscriber's address.
                calnevanMessage.setAddr(nodeSubscriptionData.getSubscriberAddress());
                gatewayConnection.publishCalnevanMessage(node, calnevanMessage);
            }
            else {
                LOGGER.warn("The node is not available, node address: {}",
                    nodeSubscriptionData.getSubscriberAddress());
            }
        } catch (Exception ex) {
            LOGGER.warn("Publish calnevan message to connection failed: {}", calnevanMessage, ex);
        }
    }

    /**
     * Provide the subscription for the subscriber events.
     * 
     * @param onNext
     *            lambda for handling the next event
     * @param onError
     *            lambda for handling the errors
     * @return the disposable
     */
    public Disposable subscribeSubscriberEvents(final Consumer<SubscriberEvent> onNext,
        final Consumer<Throwable> onError) {
        // observeOn hands events to the computation scheduler, so a slow handler does not hold up
        // the receive worker that emits them. As with any PublishSubject, only events emitted
        // after this call are delivered.
        return subjectSubscriberEvents.subscribeOn(Schedulers.single())
            .observeOn(Schedulers.computation()).subscribe(onNext, onError);
    }

    /**
     * @return the subscriptions
     */
    public Map<MessageClassEnum, List<NodeSubscriptionData>> getSubscriptions() {
        // The map is a read-only view, but the lists inside it are the live CopyOnWriteArrayLists
        // and can still be modified through it.
        return MapUtils.unmodifiableMap(this.subscriptions);
    }

    /**
     * Pairs a queued message with the node it arrived through, so that the worker can read that
     * node's cached uniqueId when it builds the subscriber data.
     */
    private static final class ReceiveMessageContainer {
        private final CalnevanNode calnevanNode;

        private final CalnevanMessageInterface message;

        public ReceiveMessageContainer(final CalnevanNode calnevanNode,
            final CalnevanMessageInterface message) {
            super();
            this.calnevanNode = calnevanNode;
            this.message = message;
        }

        /**
         * @return the calnevanNode
         */
        public CalnevanNode getCalnevanNode() {
            return calnevanNode;
        }

        /**
         * @return the message
         */
        public CalnevanMessageInterface getMessage() {
            return message;
        }

    }

}
