/*
 * Runs DefaultConnectionService against the simulated "main" connection and disconnects after
 * every test. The tests check the simulated node list and that each MessageAdapter gets only the
 * events its node matching lets through. They also check the status notices of a disconnect and
 * that a MessageQueue's worker thread ends when the queue is stopped.
 */
package org.calnevan.wizard.core.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;
import static org.mockito.Mockito.mock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.AbstractQueueEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.model.connection.event.BoosterDiagMessageEvent;
import org.calnevan.wizard.api.notification.ConnectionInfo;
import org.calnevan.wizard.api.notification.ConnectionState.ConnectionPhase;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.connection.MessageAdapter;
import org.calnevan.wizard.core.model.connection.MessageEventConsumer;
import org.calnevan.wizard.core.model.connection.MessageQueue;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultConnectionServiceTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh registry and
     * service, and no connection carries over.
     */
    private final ConnectionService connectionService =
        new DefaultConnectionService(new ConnectionRegistry(), new GlobalSettings(), mock(SettingsService.class));

    @AfterEach
    void disconnect() {
        // Also runs after the queue test, which never connects, so disconnecting an unconnected
        // "main" must not throw.
        connectionService.disconnect("main");
    }

    @Test
    void connectReachesTheSimulatedNodes() {
        connectionService.connect("main");

        List<NodeInterface> nodes = connectionService.find("main").getNodeProvider().getNodes();
        // The first stored string of each node, in provider order: the interface comes first, then
        // the two simulated nodes.
        assertThat(nodes).extracting(node -> node.getNode().getStoredString(0))
            .containsExactly("Interface", "ReadyServo8", "ReadyXP");
        // The interface node's own interface view must point back to the very same node object.
        assertThat(nodes.get(0).getInterfaceNode().getNode()).isSameAs(nodes.get(0));
        assertThat(nodes).extracting(NodeInterface::getUniqueId).doesNotHaveDuplicates();
        // The second node's features must include type 50 with value 8 and type 52 with value 8;
        // contains allows other features too.
        assertThat(nodes.get(1).getNode().getFeatures()).extracting(Feature::getType, Feature::getValue)
            .contains(tuple(50, 8), tuple(52, 8));
    }

    @Test
    void messageAdapterGetsTheEventsOfItsNodeOrWithTheHookOfAllNodes() {
        // CopyOnWriteArrayList, because the adapters may add events from a thread other than the
        // test's.
        List<AbstractMessageEvent> ofNode = new CopyOnWriteArrayList<>();
        List<AbstractMessageEvent> ofAll = new CopyOnWriteArrayList<>();
        connectionService.connect("main");
        CalnevanConnection connection = connectionService.find("main");
        NodeInterface servoNode = connection.getNodeProvider().getNodes().get(1);
        // Two adapters on the same servo node: the first uses the default node matching, the
        // second accepts every node.
        startAdapter(servoNode, ofNode, false);
        startAdapter(servoNode, ofAll, true);

        for (NodeInterface node : connection.getNodeProvider().getNodes()) {
            // One booster diagnostic event per node goes straight into the connection's message
            // subject; only the address of each event is checked.
            connection.getSubjectMessages().onNext(new BoosterDiagMessageEvent("main", node.getAddr(), 178, 100, 160, 30));
        }

        // No wait comes before these checks, so the events must reach the adapters before onNext
        // returns. The default matching lets through only the events of address "1".
        assertThat(addresses(ofNode)).containsExactly("1");
        // contains, not containsExactly, so neither extra addresses nor their order matter here.
        assertThat(addresses(ofAll)).contains("0", "1", "2");
    }

    /**
     * Builds a MessageAdapter that records booster diagnostic events in the given list; with
     * allNodes it takes events of any node instead of only its own.
     */
    private void startAdapter(NodeInterface node, List<AbstractMessageEvent> received, boolean allNodes) {
        MessageAdapter adapter = new MessageAdapter(connectionService) {
            @Override
            protected void prepareMessageMap(
                Map<Class<? extends AbstractMessageEvent>, MessageEventConsumer<AbstractMessageEvent, NodeInterface>> map) {
                map.put(BoosterDiagMessageEvent.class, (event, eventNode) -> received.add(event));
            }

            @Override
            protected boolean isMatchingNode(AbstractMessageEvent event, NodeInterface node) {
                return allNodes || super.isMatchingNode(event, node);
            }
        };
        adapter.setNode(node);
        adapter.start();
    }

    /**
     * Maps events to distinct text addresses in the order they first arrive, so three events of
     * one node count as one "1".
     */
    private static List<String> addresses(List<AbstractMessageEvent> events) {
        return events.stream().map(event -> NodeUtils.formatAddress(event.getAddress())).distinct()
            .collect(Collectors.toList());
    }

    @Test
    void disconnectReachesStatusSubscribers() {
        List<ConnectionInfo> infos = new CopyOnWriteArrayList<>();
        // Subscribed before connect, so both the CONNECTED and the DISCONNECTED notice are caught.
        connectionService.subscribeConnectionStatusChanges(infos::add, error -> {
        }, () -> {
        });
        connectionService.connect("main");
        // The connection object is kept so its node provider can still be checked after the
        // disconnect.
        CalnevanConnection connection = connectionService.find("main");

        connectionService.disconnect("main");

        assertThat(infos).extracting(info -> info.getConnectionState().getActualPhase())
            .containsExactly(ConnectionPhase.CONNECTED, ConnectionPhase.DISCONNECTED);
        // The disconnect empties the node list of the old connection object, not just the registry
        // entry.
        assertThat(connection.getNodeProvider().getNodes()).isEmpty();
        assertThat(connectionService.isConnected("main")).isFalse();
    }

    @Test
    void aStoppedMessageQueueEndsItsWorkerThread() throws InterruptedException {
        BlockingQueue<Thread> workers = new LinkedBlockingQueue<>();
        // The consumer records the thread that handles each event, which gives the test the worker
        // thread to join.
        MessageQueue<AbstractQueueEvent> queue = new MessageQueue<>(event -> workers.add(Thread.currentThread()));
        queue.startReceiveQueueWorker();
        queue.queueMessageEvent(new AbstractQueueEvent("main") {
        });
        // poll waits up to 5 seconds; if no event was handled, worker is null and the join below
        // throws.
        Thread worker = workers.poll(5, TimeUnit.SECONDS);

        queue.stopReceiveQueue();

        // join waits at most 5000 ms, so isAlive being false shows the thread really ended and did
        // not just outlast the wait.
        worker.join(5000);
        assertThat(worker.isAlive()).isFalse();
    }
}
