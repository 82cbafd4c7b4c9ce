/*
 * Runs the node services against the simulated "main" connection, which is connected before each
 * test and disconnected after it. It covers the command station state, accessory aspects and
 * switch ports, a loco's speed and its drive acknowledge, a query the node leaves unanswered, and
 * the user-devices file of the loco service. The file tests write userDevices.json into a
 * temporary directory, make a mocked SettingsService return it, and read it back with
 * UserDevicesListFactory to see what was stored. The last test gives the loco service a mocked
 * connection service, to check that removeAllLocos disposes its generic-event subscription.
 */
package org.calnevan.wizard.core.service.node;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.groups.Tuple.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.TestObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.calnevan.jbidibc.core.schema.UserDevicesListFactory;
import org.calnevan.jbidibc.core.schema.decoder.commontypes.DecoderTypeType;
import org.calnevan.jbidibc.core.schema.decoder.userdevices.UserDeviceType;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.enums.ClassIdEnum;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.event.AccessoryStateMessageEvent;
import org.calnevan.wizard.api.notification.LocoListChangeAction;
import org.calnevan.wizard.api.notification.LocoListChangeAction.LocoListActionSource;
import org.calnevan.wizard.api.utils.JsonNodeUtils;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.connection.exception.ConnectionException;
import org.calnevan.wizard.core.model.settings.GlobalSettings;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.core.service.DefaultConnectionService;
import org.calnevan.wizard.core.service.loco.DefaultLocoService;
import org.calnevan.wizard.model.locolist.LocoListModel;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;
import org.calnevan.wizard.model.ports.SwitchPort;
import org.calnevan.wizard.model.status.SwitchPortStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeServicesTest {

    /**
     * JUnit makes a new instance for each test method, so each test connects over a fresh
     * registry.
     */
    private final ConnectionService connectionService =
        new DefaultConnectionService(new ConnectionRegistry(), new GlobalSettings(), mock(SettingsService.class));

    private NodeProvider nodeProvider;

    @TempDir
    File configDir;

    @BeforeEach
    void connect() {
        connectionService.connect("main");
        nodeProvider = connectionService.find("main").getNodeProvider();
    }

    @AfterEach
    void disconnect() {
        connectionService.disconnect("main");
    }

    @Test
    void commandStationGoesToGoAndTheAccessoryTakesTheAspect() {
        // The node at the root address serves as the command station here, and it starts in OFF.
        NodeInterface commandStation = nodeProvider.findNodeByAddress(Node.ROOTNODE_ADDR);
        assertThat(commandStation.getCommandStationNode().getCommandStationStatus()).isEqualTo(CommandStationStatus.OFF);
        // The first node that reports the BIT_SWITCHING class.
        NodeInterface servo = nodeProvider.findNodesByClass(ClassIdEnum.BIT_SWITCHING).get(0);
        // Subscribed before the commands are sent, so the event of accessory 3 taking aspect 1 is
        // caught whenever it arrives.
        TestObserver<AbstractMessageEvent> accessoryEvents = connectionService.find("main").getSubjectMessages()
            .filter(event -> event instanceof AccessoryStateMessageEvent && event.isMatchingNode(servo)
                && ((AccessoryStateMessageEvent) event).getAccessoryNumber() == 3
                && ((AccessoryStateMessageEvent) event).getAccessoryState().getAspect() == 1).test();
        // Index 3 of the list, to match the accessory number 3 the filter above waits for.
        Accessory accessory = servo.getAccessories().get(3);

        new DefaultCommandStationService(connectionService).setCommandStationState("main",
            commandStation.getCommandStationNode(), CommandStationStatus.GO);
        new DefaultSwitchingNodeService(connectionService).setAccessoryAspect("main", servo.getSwitchingNode(),
            accessory, 1);

        // Checked without waiting, so the service calls must have updated these model objects by
        // the time they return.
        assertThat(commandStation.getCommandStationNode().getCommandStationStatus()).isEqualTo(CommandStationStatus.GO);
        assertThat(accessory.getAccessoryState().getAspect()).isEqualTo(1);
        assertThat(accessory.getAccessoryState().getExecute()).isZero();
        // the node's states are queried again, from the simulated node, whose port 3 follows the accessory
        DefaultSwitchingNodeService switchingNodeService = new DefaultSwitchingNodeService(connectionService);
        assertThat(switchingNodeService.queryAllAccessories("main", JsonNodeUtils.prepareNodeAddress(servo)).get(3)
            .getAccessoryState().getAspect()).isEqualTo(1);
        // Of the ports that are SwitchPorts there must be exactly 8, with one ON and that one at
        // index 3, so the aspect drove only port 3.
        assertThat(switchingNodeService.queryAllPorts("main", JsonNodeUtils.prepareNodeAddress(servo)))
            .filteredOn(SwitchPort.class::isInstance).extracting(port -> (Object) port.getStatus()).hasSize(8).containsOnlyOnce(SwitchPortStatus.ON)
            .element(3).isEqualTo(SwitchPortStatus.ON);
        // awaitCount waits, with RxJava's default timeout, because the event may come after the
        // service calls return; if it never arrives, values stays empty and the check fails.
        assertThat(accessoryEvents.awaitCount(1).values()).isNotEmpty();
    }

    @Test
    void driveAcknowledgePutsTheLocoIntoTheLocoList() throws InterruptedException {
        CommandStationNodeInterface commandStation =
            nodeProvider.findNodeByAddress(Node.ROOTNODE_ADDR).getCommandStationNode();
        DefaultCommandStationService commandStationService = new DefaultCommandStationService(connectionService);
        DefaultLocoService locoService =
            new DefaultLocoService(mock(SettingsService.class), commandStationService, connectionService);
        // The loco list of this command station is requested before the speed is set and the
        // actions are subscribed.
        locoService.getLocoList("main", commandStation);
        BlockingQueue<LocoListChangeAction> actions = new LinkedBlockingQueue<>();
        locoService.subscribeLocoListActions(actions::add, error -> {
        });
        // the subscription is made on the single scheduler, before the task queued after it
        CountDownLatch subscribed = new CountDownLatch(1);
        // An empty task on the same scheduler runs only after the subscription task queued before
        // it, so the latch shows the subscription is in place.
        Schedulers.single().scheduleDirect(subscribed::countDown);
        assertThat(subscribed.await(5, TimeUnit.SECONDS)).isTrue();

        // Loco address 3, 128 speed steps, speed 40, forward; the remaining arguments are nulls
        // and an empty BitSet.
        commandStationService.setSpeed("main", commandStation, 3, SpeedSteps.DCC128, 40, DirectionStatus.FORWARD, null,
            new BitSet(), null);

        // the drive state comes first, so the acknowledged loco holds the new speed
        assertThat(actions.poll(5, TimeUnit.SECONDS).getLocoListActionSource())
            .isNotEqualTo(LocoListActionSource.DRIVEACKNOWLEDGE);
        // poll returns null after 5 seconds without an action, and the check below then throws;
        // the second action must be the acknowledge for address 3, carrying the speed 40.
        LocoListChangeAction action = actions.poll(5, TimeUnit.SECONDS);
        assertThat(action.getLocoListActionSource()).isEqualTo(LocoListActionSource.DRIVEACKNOWLEDGE);
        assertThat(action.getLocoListModel().getAddress()).isEqualTo(3);
        assertThat(action.getLocoListModel().getSpeed()).isEqualTo(40);
    }

    @Test
    void aRequestTheNodeDoesNotAnswerFails() {
        // The node at address {2}; it does not answer the booster query, so the service throws
        // ConnectionException.
        NodeInterface readyXp = nodeProvider.findNodeByAddress(new byte[] { 2 });

        assertThatThrownBy(() -> new DefaultBoosterService(connectionService).queryBoosterState("main",
            JsonNodeUtils.prepareNodeAddress(readyXp))).isInstanceOf(ConnectionException.class);
    }

    /**
     * One user device: address 3, name BR 01, type LOCO and 28 speed steps. "LOCO" appears only as
     * the deviceType value, so replace("LOCO", "CAR") changes nothing else.
     */
    private static final String LOCO_3 =
        "{\"address\":3,\"id\":\"a1\",\"name\":\"BR 01\",\"deviceType\":\"LOCO\",\"decoder\":{\"speedsteps\":28}}";

    /**
     * Writes the given JSON to userDevices.json and makes the mocked SettingsService return that
     * file, so each test sets what the service loads and can read back what it writes.
     */
    private DefaultLocoService locoServiceWithFile(String userDevices) throws IOException {
        File file = new File(configDir, "userDevices.json");
        Files.writeString(file.toPath(), userDevices);
        SettingsService settingsService = mock(SettingsService.class);
        when(settingsService.prepareDefaultUserDevicesListFile()).thenReturn(file);
        return new DefaultLocoService(settingsService, new DefaultCommandStationService(connectionService),
            connectionService);
    }

    /**
     * Reads the file again from disk, so it shows only what the service actually wrote, not what
     * it holds in memory.
     */
    private List<UserDeviceType> storedDevices() {
        return UserDevicesListFactory.getUserDevicesList(new File(configDir, "userDevices.json")).getUserDevices()
            .getUserDevice();
    }

    private CommandStationNodeInterface commandStation() {
        return nodeProvider.findNodeByAddress(Node.ROOTNODE_ADDR).getCommandStationNode();
    }

    @Test
    void aDeletedLocoIsRemovedFromTheFile() throws IOException {
        DefaultLocoService locoService = locoServiceWithFile("{\"userDevices\":{\"userDevice\":[" + LOCO_3 + "]}}");
        // The loco is loaded from the file first, so it is known before it is deleted.
        locoService.loadLocoList("main", commandStation());

        locoService.deleteLoco("main", commandStation(), 3);

        // The file must be rewritten with no devices at all.
        assertThat(storedDevices()).isEmpty();
    }

    @Test
    void theLocoListIsReadAgainAfterAllLocosWereRemoved() throws IOException {
        DefaultLocoService locoService = locoServiceWithFile("{\"userDevices\":{\"userDevice\":[" + LOCO_3 + "]}}");
        locoService.loadLocoList("main", commandStation());

        locoService.removeAllLocos();

        // Loading after removeAllLocos reads the file again; the file's one entry BR 01 must come
        // back.
        assertThat(locoService.loadLocoList("main", commandStation())).extracting(LocoListModel::getLocoName)
            .containsExactly("BR 01");
    }

    @Test
    void aRenamedCarOfTheRfBasisKeepsItsEntry() throws IOException {
        DefaultLocoService locoService = locoServiceWithFile(
            "{\"userDevices\":{\"userDevice\":[" + LOCO_3.replace("LOCO", "CAR") + "]}}");
        NodeInterface rfBasis = mock(NodeInterface.class);
        // The mocks answer only this unique id and the node; every other call on them returns
        // Mockito's defaults.
        when(rfBasis.getUniqueId()).thenReturn(0x0D00980000L);
        CommandStationNodeInterface rfBasisNode = mock(CommandStationNodeInterface.class);
        when(rfBasisNode.getNode()).thenReturn(rfBasis);

        // Only the setter is called, so the rename alone must write the file.
        locoService.loadLocoList("main", rfBasisNode).get(0).setLocoName("Car 3");

        // Exactly one entry, renamed and still of type CAR, so the rename neither changed the type
        // nor added a second entry.
        assertThat(storedDevices()).extracting(UserDeviceType::getName, UserDeviceType::getDeviceType)
            .containsExactly(tuple("Car 3", DecoderTypeType.CAR));
    }

    @Test
    void aRenamedLocoIsStoredInAFileWithoutDevices() throws IOException {
        // A file without any userDevices object.
        DefaultLocoService locoService = locoServiceWithFile("{\"created\":0}");
        locoService.loadLocoList("main", commandStation());

        // Loco 3 is not in the file, so getOrCreateLoco makes it, and the rename must create the
        // device list when it stores.
        locoService.getOrCreateLoco("main", commandStation(), 3).setLocoName("BR 01");

        assertThat(storedDevices()).extracting(UserDeviceType::getName).containsExactly("BR 01");
    }

    @Test
    void removeAllLocosEndsTheSubscriptionToTheGenericEvents() {
        // Disposable.empty returns an object that tracks whether dispose was called, so isDisposed
        // shows what the service did with it.
        Disposable genericEvents = Disposable.empty();
        ConnectionService service = mock(ConnectionService.class);
        // Status subscriptions get their own Disposable, so only the generic-events one is
        // checked.
        when(service.subscribeConnectionStatusChanges(any(), any())).thenReturn(Disposable.empty());
        when(service.subscribeGenericEvents(any(), any(), any(), any())).thenReturn(genericEvents);
        DefaultLocoService locoService =
            new DefaultLocoService(mock(SettingsService.class), new DefaultCommandStationService(service), service);
        // commandStation() still reads the real connection from the BeforeEach method; only the
        // services use the mock.
        locoService.getLocoList("main", commandStation());

        locoService.removeAllLocos();

        assertThat(genericEvents.isDisposed()).isTrue();
    }
}
