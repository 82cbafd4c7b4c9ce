/*
 * Tests the localhost distributed-message handler against a simulated bus connection. Each test
 * feeds guest requests (subscribe, unsubscribe or send) to handleDistributedMessage. It then
 * checks the guest responses that the handler hands to publishCalnevanMessage on the spied
 * connection. The guest is the node at address 2, and the target is always named by the unique id
 * of the root node. Every verification waits up to three seconds, because answers may reach the
 * spy after handleDistributedMessage has returned. Subscription state is read back through
 * getSubscriptions and through the SubscriberEvent stream.
 */
package org.calnevan.wizard.localhost;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import io.reactivex.rxjava3.observers.TestObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.calnevan.jbidibc.core.node.CalnevanNode;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.MessageClassEnum;
import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.message.CalnevanRequestFactory;
import org.calnevan.jbidibc.messages.message.GuestRequestSendMessage;
import org.calnevan.jbidibc.messages.message.GuestRequestSubscribeMessage;
import org.calnevan.jbidibc.messages.message.GuestRequestUnsubscribeMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseNotifyMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSentMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSubscriptionCountMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSubscriptionMessage;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.connection.event.BoosterDiagMessageEvent;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.connection.DefaultCalnevanConnection;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.core.service.DefaultConnectionService;
import org.calnevan.wizard.core.service.node.DefaultCommandStationService;
import org.calnevan.wizard.core.service.node.DefaultNodeService;
import org.calnevan.wizard.core.service.node.DefaultSwitchingNodeService;
import org.calnevan.wizard.localhost.event.SubscriberEvent;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The handler on the simulated bus: the guest is the ReadyXP node (address 2), its answers go over the bus.
 */
class LocalHostCalnevanDistributedMessageHandlerTest {

    /**
     * A new service per test method, because JUnit creates one test instance per test, so each
     * test connects a fresh registry. The mocked SettingsService answers every call with Mockito
     * defaults.
     */
    private final ConnectionService connectionService =
        new DefaultConnectionService(new ConnectionRegistry(), new GlobalSettings(), mock(SettingsService.class));

    /**
     * A spy over the connection found under "main". It must be built before the handler so that
     * the handler holds the spy and every publish goes through it.
     */
    private DefaultCalnevanConnection connection;

    private LocalHostCalnevanDistributedMessageHandler handler;

    /**
     * The root node of the simulated bus, whose unique id is the target of every request in these
     * tests.
     */
    private NodeInterface interfaceNode;

    /**
     * The requesting guest as the handler sees it, built from the address and unique id of the bus
     * node at address 2.
     */
    private CalnevanNode guest;

    @BeforeEach
    void connect() {
        connectionService.connect("main");
        // the spy records the answers and sends them on the bus
        connection = spy((DefaultCalnevanConnection) connectionService.find("main"));
        // Node.ROOTNODE_ADDR selects the interface node that owns the command station used by the
        // send test.
        interfaceNode = connection.getNodeProvider().findNodeByAddress(Node.ROOTNODE_ADDR);
        NodeInterface guestNode = connection.getNodeProvider().findNodeByAddress(new byte[] { 2 });
        guest = new CalnevanNode(guestNode.getAddr(), guestNode.getUniqueId());
        // The handler receives the spy and that spy's node provider. Its answers are therefore
        // recorded, while the node lookups still come from the simulated bus.
        handler = new LocalHostCalnevanDistributedMessageHandler(connection, connection.getNodeProvider(),
            new CalnevanRequestFactory(), new DefaultNodeService(connectionService),
            new DefaultCommandStationService(connectionService), new DefaultSwitchingNodeService(connectionService));
    }

    @AfterEach
    void disconnect() {
        // The handler is shut down while the connection still exists, and only then is "main"
        // disconnected.
        handler.shutdown();
        connectionService.disconnect("main");
    }

    @Test
    void subscribeAnswersTheCountAndTheSubscriptionOfTheTarget() {
        handler.handleDistributedMessage(guest, subscribe(guest, MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION));

        // The count answer must report a node count of 1, because the guest is the only
        // subscriber, together with a result of 0. Each verify waits on its own, so the order of
        // the two answers is not checked.
        verify(connection, timeout(3000)).publishCalnevanMessage(any(),
            argThat(message -> message instanceof GuestResponseSubscriptionCountMessage
                && ((GuestResponseSubscriptionCountMessage) message).getNodeCount() == 1
                && ((GuestResponseSubscriptionCountMessage) message).getResult() == 0));
        // The second answer must be a subscription message whose subscription field equals 0x04.
        verify(connection, timeout(3000)).publishCalnevanMessage(any(),
            argThat(message -> message instanceof GuestResponseSubscriptionMessage
                && ((GuestResponseSubscriptionMessage) message).getSubscription() == 0x04));
        // The helper formats each subscriber address, so the guest at address 2 appears as "2".
        assertThat(subscribers(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION)).containsExactly("2");
    }

    @Test
    void sendCommandStationGoAcknowledgesAndNotifiesTheNewState() {
        // Sequence 7 is the value the acknowledgement must echo. The payload wraps a
        // MSG_CS_SET_STATE with the GO state for the interface node.
        handler.handleDistributedMessage(guest, new GuestRequestSendMessage(guest.getAddr(), 7,
            TargetModeEnum.CALNEVAN_TARGET_MODE_UID, NodeUtils.getTargetModeUniqueId(interfaceNode.getUniqueId()),
            new byte[] { MessageTypes.MSG_CS_SET_STATE, CommandStationState.GO.getType() }));

        verify(connection, timeout(3000)).publishCalnevanMessage(any(),
            argThat(message -> message instanceof GuestResponseSentMessage
                && ((GuestResponseSentMessage) message).getAckSequence() == 7
                && ((GuestResponseSentMessage) message).getResult() == 0));
        // Besides the acknowledgement, a notify must carry MSG_CS_STATE with GO as its first data
        // byte.
        verify(connection, timeout(3000)).publishCalnevanMessage(any(),
            argThat(message -> message instanceof GuestResponseNotifyMessage
                && ((GuestResponseNotifyMessage) message).getWrappedType() == MessageTypes.MSG_CS_STATE
                && ((GuestResponseNotifyMessage) message).getWrappedData()[0] == CommandStationState.GO.getType()));
        // The status of the command-station node must also have switched to GO, so the request
        // really reached the simulated interface.
        assertThat(interfaceNode.getCommandStationNode().getCommandStationStatus()).isEqualTo(CommandStationStatus.GO);
    }

    @Test
    void unsubscribeOfAnUnknownGuestChangesNothing() {
        handler.handleDistributedMessage(guest, subscribe(guest, MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION));
        // Waiting for the subscription answer makes sure the guest is registered before the
        // observer below attaches.
        verify(connection, timeout(3000)).publishCalnevanMessage(any(),
            argThat(GuestResponseSubscriptionMessage.class::isInstance));
        TestObserver<SubscriberEvent> events = new TestObserver<>();
        // Attached only after the guest's subscribe, so this observer sees nothing from it; any
        // value would have to come from the unsubscribe.
        handler.subscribeSubscriberEvents(events::onNext, events::onError);

        // The node at address 1 has never subscribed to anything.
        NodeInterface other = connection.getNodeProvider().findNodeByAddress(new byte[] { 1 });
        handler.handleDistributedMessage(new CalnevanNode(other.getAddr(), other.getUniqueId()),
            new GuestRequestUnsubscribeMessage(other.getAddr(), 3, TargetModeEnum.CALNEVAN_TARGET_MODE_UID,
                NodeUtils.getTargetModeUniqueId(interfaceNode.getUniqueId()),
                MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION.getTypeValue()));

        // Even an unsubscribe that matches nothing is answered, and the answer goes to that node,
        // matched by identity.
        verify(connection, timeout(3000)).publishCalnevanMessage(argThat(node -> node == other),
            argThat(GuestResponseSubscriptionMessage.class::isInstance));
        // The guest's subscription survives, and no SubscriberEvent was emitted.
        assertThat(subscribers(MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION)).containsExactly("2");
        events.assertNoValues();
    }

    @Test
    void commandStationQueryToANodeWithoutCommandStationIsAcknowledgedWithAnError() {
        // The node at address 1 is used as the target; the test name says it has no command
        // station.
        NodeInterface servo = connection.getNodeProvider().findNodeByAddress(new byte[] { 1 });
        handler.handleDistributedMessage(guest, new GuestRequestSendMessage(guest.getAddr(), 8,
            TargetModeEnum.CALNEVAN_TARGET_MODE_UID, NodeUtils.getTargetModeUniqueId(servo.getUniqueId()),
            new byte[] { MessageTypes.MSG_CS_SET_STATE, CommandStationState.QUERY.getType() }));

        // The acknowledgement still echoes sequence 8, but carries result 255 instead of the 0
        // seen for the GO request.
        verify(connection, timeout(3000)).publishCalnevanMessage(any(),
            argThat(message -> message instanceof GuestResponseSentMessage
                && ((GuestResponseSentMessage) message).getAckSequence() == 8
                && ((GuestResponseSentMessage) message).getResult() == 255));
    }

    @Test
    void subscribeWithAClassNoLongerSetReportsItsRemoval() {
        TestObserver<SubscriberEvent> events = new TestObserver<>();
        // Attached before any subscribe, so this observer receives every event of both requests.
        handler.subscribeSubscriberEvents(events::onNext, events::onError);
        handler.handleDistributedMessage(guest, subscribe(guest, MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION));
        verify(connection, timeout(3000)).publishCalnevanMessage(any(),
            argThat(GuestResponseSubscriptionMessage.class::isInstance));

        // A second subscribe from the same guest names only the booster class. Command station is
        // no longer in the set.
        handler.handleDistributedMessage(guest, subscribe(guest, MessageClassEnum.CALNEVAN_MESSAGE_CLASS_BOOSTER));

        // awaitCount returns once three events have arrived or its timeout has passed. The check
        // only requires that the command-station class shows up as removed among them.
        events.awaitCount(3);
        assertThat(events.values()).extracting(SubscriberEvent::getAction, SubscriberEvent::getMessageClasses)
            .contains(tuple(SubscriberEvent.SubscribeAction.remove,
                MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION.getTypeValue()));
    }

    @Test
    void aGuestSubscribingWhileAnEventIsForwardedGetsTheNextEvent() throws Exception {
        // The guest subscribes to the booster class, so the diag event below is forwarded to it as
        // a notify.
        handler.handleDistributedMessage(guest, subscribe(guest, MessageClassEnum.CALNEVAN_MESSAGE_CLASS_BOOSTER));
        verify(connection, timeout(3000)).publishCalnevanMessage(any(),
            argThat(GuestResponseSubscriptionMessage.class::isInstance));
        BoosterDiagMessageEvent diag = new BoosterDiagMessageEvent("main", interfaceNode.getAddr(), 178, 100, 160, 30);
        // the first notify is held until the other guest has subscribed to the same class
        CountDownLatch forwarding = new CountDownLatch(1);
        CountDownLatch otherSubscribed = new CountDownLatch(1);
        // Only the first notify takes this answer. It signals that forwarding has begun, blocks
        // for up to three seconds until the other guest is registered, and then really publishes.
        // Later notifies call the real method straight away.
        doAnswer(invocation -> {
            forwarding.countDown();
            otherSubscribed.await(3, TimeUnit.SECONDS);
            return invocation.callRealMethod();
        }).doCallRealMethod().when(connection).publishCalnevanMessage(any(),
            argThat(GuestResponseNotifyMessage.class::isInstance));
        // Pushing the event into the message subject starts the forwarding that the stub then
        // holds.
        connection.getSubjectMessages().onNext(diag);
        // Proves that the first notify is in flight before the second guest subscribes.
        assertThat(forwarding.await(3, TimeUnit.SECONDS)).isTrue();

        NodeInterface other = connection.getNodeProvider().findNodeByAddress(new byte[] { 1 });
        CalnevanNode otherGuest = new CalnevanNode(other.getAddr(), other.getUniqueId());
        // This subscribe arrives while the first forward is still blocked. Its answer is not a
        // notify, so it passes the stub unhindered.
        handler.handleDistributedMessage(otherGuest,
            subscribe(otherGuest, MessageClassEnum.CALNEVAN_MESSAGE_CLASS_BOOSTER));
        verify(connection, timeout(3000)).publishCalnevanMessage(argThat(node -> node == other),
            argThat(GuestResponseSubscriptionMessage.class::isInstance));
        // Releases the held notify once the second subscription is confirmed.
        otherSubscribed.countDown();

        // The next event must reach the newly subscribed node as a notify. Only this second event
        // is required to reach it.
        connection.getSubjectMessages().onNext(diag);
        verify(connection, timeout(3000)).publishCalnevanMessage(argThat(node -> node == other),
            argThat(GuestResponseNotifyMessage.class::isInstance));
    }

    private GuestRequestSubscribeMessage subscribe(CalnevanNode from, MessageClassEnum messageClass) {
        // Every subscribe request uses sequence 5, comes from the given node's address and targets
        // the interface node by unique id.
        return new GuestRequestSubscribeMessage(from.getAddr(), 5, TargetModeEnum.CALNEVAN_TARGET_MODE_UID,
            NodeUtils.getTargetModeUniqueId(interfaceNode.getUniqueId()), messageClass.getTypeValue());
    }

    private List<String> subscribers(MessageClassEnum messageClass) {
        List<String> addresses = new ArrayList<>();
        // Walks every class with its subscribers. The filter tests the class on each subscriber,
        // so other classes contribute nothing, and the result follows the iteration order of the
        // subscriptions.
        handler.getSubscriptions().forEach((subscribedClass, subscribers) -> subscribers.stream()
            .filter(subscriber -> subscribedClass == messageClass)
            .forEach(subscriber -> addresses.add(NodeUtils.formatAddress(subscriber.getSubscriberAddress()))));
        return addresses;
    }
}
