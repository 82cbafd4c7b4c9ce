/*
 * Runs a Z21 LAN receiver alongside the main CalneVan connection. A receiver is started once the
 * main connection is CONNECTED and its load status reports FINISHED, and it is stopped on
 * DISCONNECTED or at shutdown. Commands from Z21 clients arrive through the Z21Integration
 * callbacks and are sent to the selected command station or booster nodes through
 * CommandStationService and BoosterService. In the other direction, subscriptions to node list
 * changes, command station state, booster state and loco list actions push state into z21Receiver.
 * The connection field, z21Receiver and the disposable containers are shared across these paths,
 * so the receiver must exist before any state subscription is made, and those subscriptions must
 * be disposed before it is cleared.
 */
package org.calnevan.wizard.integration.core;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.beans.PropertyChangeListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.enums.AddressTypeEnum;
import org.calnevan.jbidibc.messages.enums.ClassIdEnum;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.CsQueryTypeEnum;
import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.messages.enums.TimeBaseUnitEnum;
import org.calnevan.jbidibc.messages.enums.TimingControlEnum;
import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.jbidibc.messages.helpers.DefaultContext;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.wizard.api.model.BoosterNodeInterface;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.model.event.ConsoleMessageEvent;
import org.calnevan.wizard.api.notification.ConnectionLoadStatus;
import org.calnevan.wizard.api.notification.LocoListChangeAction;
import org.calnevan.wizard.api.service.console.ConsoleColor;
import org.calnevan.wizard.api.service.core.LocoService;
import org.calnevan.wizard.api.service.node.BoosterService;
import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.common.event.WizardApplicationReadyEvent;
import org.calnevan.wizard.common.model.settings.IntegrationSettingsInterface;
import org.calnevan.wizard.common.utils.NetworkAddressHelper;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.integration.core.config.Z21ReceiverFactory;
import org.calnevan.wizard.integration.core.z21lan.StatusModel;
import org.calnevan.wizard.integration.core.z21lan.Z21Integration;
import org.calnevan.wizard.integration.core.z21lan.Z21Receiver;
import org.calnevan.wizard.integration.core.z21lan.Z21ReceiverStatusModel;
import org.calnevan.wizard.model.locolist.LocoListModel;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.TaskRejectedException;

/**
 * Bridges the main CalneVan connection to a Z21 LAN receiver. It forwards command station, booster
 * and loco list state to Z21 clients and sends their commands back to the nodes. compDisp lives
 * until shutdown; the other containers live for one receiver run and are cleared by stopReceiver.
 */
public class ConnectionListener implements LocoListService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionListener.class);

    private final ApplicationContext applicationContext;

    private final ConnectionService connectionService;

    private final CommandStationService commandStationService;

    private final BoosterService boosterService;

    private final IntegrationSettingsInterface integrationSettings;

    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Created in applicationReady and null before that event. It holds only the main connection
     * status subscription.
     */
    private CompositeDisposable compDisp;

    /**
     * Recreated on each CONNECTED phase of the main connection and disposed at the end of
     * stopReceiver. Its subscription is what calls startReceiver.
     */
    private CompositeDisposable compDispConnectionLoadStatus;

    /**
     * Final and emptied with clear() rather than dispose(), so both find methods can keep adding
     * node list subscriptions to it across receiver runs.
     */
    private final CompositeDisposable compDispNodeUpdates = new CompositeDisposable();

    /**
     * A non-null value marks that the command station state is already subscribed for this
     * receiver run. getCommandStationStatus skips any later node, and stopReceiver nulls it so the
     * next run subscribes again.
     */
    private CompositeDisposable compDispCsStatus;

    /**
     * Works like compDispCsStatus but for booster state: a non-null value makes getBoosterStatus
     * skip further boosters until stopReceiver nulls it.
     */
    private CompositeDisposable compDispBoosterStatus;

    /**
     * Created lazily by loadLocoList and disposed and nulled by stopReceiver.
     */
    private CompositeDisposable compDispLocoListActions;

    /**
     * A non-null value means a receiver run is active; startReceiver refuses to create a second
     * one while it is set.
     */
    private Z21Receiver z21Receiver;

    private Z21Integration z21Integration;

    /**
     * Assigned by findCommandStationNode, or by findBoosterNode if still null. Every Z21 callback
     * and getOrCreateLoco reads it, and stopReceiver does not reset it.
     */
    private CalnevanConnection connection;

    private final Z21ReceiverStatusModel z21ReceiverStatusModel;

    private final LocoService locoService;

    private final Z21ReceiverFactory z21ReceiverFactory;

    /**
     * Keeps the receiver status model in step with the z21ReceiverEnabled setting. It is
     * registered in applicationReady and removed in shutdown.
     */
    private final PropertyChangeListener listener;

    /**
     * Accepts only RF basis nodes whose cell number feature is 0 or 1. A missing feature yields
     * null and is rejected, and cell 2 is also rejected. Each match is logged, both from the
     * stream filter in getCommandStationNode and from the node ADD handler.
     */
    private final Predicate<NodeInterface> rfBasisFilter = cs -> {
        if (ProductUtils.isRFBasisNode(cs.getUniqueId())) {
            Integer val = Feature.getIntegerFeatureValue(cs.getNode().getFeatures(), FeatureEnum.FEATURE_CELL_NUMBER);
            if (val != null && (val == 0 || val == 1)) {
                LOGGER.info("Found master RF basis: {}", cs);
                return true;
            }
        }
        return false;
    };

    /**
     * Only stores collaborators and builds the settings listener; no subscription exists until
     * applicationReady runs.
     */
    public ConnectionListener(final ConnectionService connectionService,
        final CommandStationService commandStationService, final BoosterService boosterService,
        final ApplicationContext applicationContext, final IntegrationSettingsInterface integrationSettings,
        final ApplicationEventPublisher applicationEventPublisher,
        final Z21ReceiverStatusModel z21ReceiverStatusModel, final LocoService locoService,
        final Z21ReceiverFactory z21ReceiverFactory) {
        this.connectionService = connectionService;
        this.commandStationService = commandStationService;
        this.boosterService = boosterService;
        this.applicationContext = applicationContext;
        this.integrationSettings = integrationSettings;
        this.applicationEventPublisher = applicationEventPublisher;
        this.z21ReceiverStatusModel = z21ReceiverStatusModel;
        this.locoService = locoService;
        this.z21ReceiverFactory = z21ReceiverFactory;

        this.listener = evt -> {
            // Reads the current setting rather than the event's new value, so the result depends
            // only on the setting at the time of the call.
            final boolean isZ21ReceiverEnabled = integrationSettings.isZ21ReceiverEnabled();
            if (!isZ21ReceiverEnabled) {
                this.z21ReceiverStatusModel.setReceiverStatus(StatusModel.ReceiverStatus.disabled);
            }
            else {
                // set to disconnected only if it was disabled before
                if (this.z21ReceiverStatusModel.getReceiverStatus() == StatusModel.ReceiverStatus.disabled) {
                    // Any status other than disabled is left untouched when the setting is
                    // enabled, so a status already set by the receiver is not overwritten.
                    this.z21ReceiverStatusModel.setReceiverStatus(StatusModel.ReceiverStatus.disconnected);
                }
            }
        };
    }

    /**
     * Invoked by Spring on WizardApplicationReadyEvent. Because compDisp is created here, a
     * shutdown before this event finds it null and skips disposal.
     */
    @EventListener({ WizardApplicationReadyEvent.class })
    void applicationReady() {
        LOGGER.info("Received the WizardApplicationReadyEvent.");
        compDisp = new CompositeDisposable();

        Disposable dispConnectionStatus = connectionService.subscribeConnectionStatusChanges(
            ci -> {
                LOGGER.info("Received connection status change: {}", ci);

                // Only the connection with id "main" is handled; status changes of any other
                // connection are logged and ignored.
                if (ci.getConnectionId().equals("main")) {
                    LOGGER.info("The status of the main connection has been changed.");

                    switch (ci.getConnectionState().getActualPhase()) {
                        case CONNECTED:
                            LOGGER.info("The main connection was connected.");

                            // The setting is checked only at the CONNECTED transition. Enabling it
                            // later does not start a receiver, since the settings listener only
                            // updates the status model.
                            if (integrationSettings.isZ21ReceiverEnabled()) {

                                try {
                                    CalnevanConnection connection = connectionService.find(ci.getConnectionId());

                                    // Disposing the previous load-status subscription keeps
                                    // repeated CONNECTED events from stacking subscriptions that
                                    // would each call startReceiver.
                                    if (compDispConnectionLoadStatus != null) {
                                        LOGGER.warn("Dispose and release the compDispConnectionLoadStatus.");
                                        compDispConnectionLoadStatus.dispose();
                                        compDispConnectionLoadStatus = null;
                                    }
                                    compDispConnectionLoadStatus = new CompositeDisposable();

                                    LOGGER.info("Subscribe to changes of NodeStatusInfo.");

                                    Disposable dispNodeStatusInfo =
                                        connection.subscribeConnectionLoadStatus(cls -> {
                                            LOGGER.info("Current cls: {}", cls);

                                            // Every FINISHED emission for this connection calls
                                            // startReceiver. Repeats only log a warning there,
                                            // because z21Receiver is already set.
                                            if (cls.getConnectionId().equals(ci.getConnectionId())
                                                && cls.getConnectionLoadStatus() == ConnectionLoadStatus.ConnectionLoadStatusEnum.FINISHED) {
                                                LOGGER.info(
                                                    "The loadStatus of the connection has been changed, start the Z21 receiver. "
                                                        + "Current connection: {}",
                                                    ci.getConnectionId());
                                                startReceiver(ci.getConnectionId());
                                            }
                                        }, error -> LOGGER.warn("Error while listen to node status info changes.", error),
                                            () -> LOGGER.info("node status info changes have completed."));
                                    compDispConnectionLoadStatus.add(dispNodeStatusInfo);
                                }
                                catch (Exception ex) {
                                    // When find or subscribe fails here, no load-status
                                    // subscription exists, so the receiver is not started for this
                                    // connection phase.
                                    LOGGER.warn("Subscribe to node status information failed.", ex);
                                }
                            }
                            else {
                                LOGGER.info("Start the Z21 receiver is disabled in settings.");
                            }
                            break;
                        case DISCONNECTED:
                            LOGGER.info("The main connection was disconnected.");
                            // Stops the receiver and releases all per-run subscriptions, including
                            // the load-status one, so a new CONNECTED phase is needed to start
                            // again.
                            stopReceiver();
                            break;
                        default:
                            break;
                    }
                }

            }, error -> LOGGER.warn("Error while listen to connection status changes."),
            () -> LOGGER.info("Connection status changes have completed."));
        compDisp.add(dispConnectionStatus);

        // The property name must match the one the settings object fires, otherwise the listener
        // never runs.
        integrationSettings.addPropertyChangeListener("z21ReceiverEnabled", listener);
    }

    @PreDestroy
    public void shutdown() {
        LOGGER.info("Shutdown the connection listener.");

        // compDisp is disposed first, so no connection status event can start the receiver again
        // during stopReceiver.
        if (compDisp != null) {
            compDisp.dispose();
            compDisp = null;
        }

        // Runs after compDisp is disposed and before the settings listener is removed.
        stopReceiver();

        integrationSettings.removePropertyChangeListener("z21ReceiverEnabled", listener);
    }

    /**
     * Creates the integration callbacks and the receiver, starts it, reports the address, and then
     * looks up the command station and booster nodes. That order matters: the lookups subscribe to
     * state and immediately publish the initial state through z21Receiver, which must already be
     * assigned. When z21Receiver is already set, the method only warns and returns.
     */
    protected void startReceiver(final String connectionId) {
        LOGGER.info("Start the receiver for connectionId: {}", connectionId);

        if (z21Receiver == null) {
            // These callbacks turn commands from Z21 clients into CalneVan calls on the current
            // command station of the connection field. findCommandStationNode assigns that field
            // after the receiver has started. Each callback catches and logs its own failures, so
            // nothing is thrown back into the receiver.
            z21Integration = new Z21Integration() {
                @Override
                public void publishCommandStationState(final CommandStationState csState) {
                    LOGGER.info("Set the new csState: {}", csState);

                    setCommandStationState(csState);
                }

                @Override
                public void publishBoosterState(final BoosterStatus boosterState) {
                    LOGGER.info("Set the new boosterState: {}", boosterState);

                    setBoosterState(boosterState);
                }

                @Override
                public void publishLocoDrive(Integer locoAddress, SpeedSteps speedSteps, DirectionStatus direction,
                    Integer speedValue) {
                    LOGGER.info(
                        "Loco drive, locoAddress: {}, speedSteps: {}, direction: {}, speed: {}", locoAddress,
                        speedSteps, direction, speedValue);

                    try {
                        // A fresh DefaultContext is built for each command, and both BitSets are
                        // passed as null, so only speed and direction are sent.
                        Context context = new DefaultContext();

                        BitSet functions = null;
                        BitSet activeFunctions = null;

                        // While connection is still null, this call throws NullPointerException,
                        // which the catch below logs together with any other failure.
                        CommandStationNodeInterface csNode = getCommandStationNode(connection);
                        commandStationService.setSpeed(
                            connection.getConnectionId(), csNode, locoAddress, speedSteps, speedValue, direction,
                            activeFunctions, functions, context);
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Drive loco failed.", ex);
                    }
                }

                @Override
                public void publishLocoFunction(
                    Integer locoAddress, SpeedSteps speedSteps, DirectionStatus direction, int functionIndex,
                    boolean functionStatus) {
                    LOGGER.info(
                        "Loco drive, locoAddress: {}, speedSteps: {}, direction: {}, functionIndex: {}, functionStatus: {}",
                        locoAddress, speedSteps, direction, functionIndex, functionStatus);

                    try {
                        Context context = new DefaultContext();

                        // Worked example: functionIndex 10 gives group 2, so bit 2 is set in
                        // activeFunctions and bit 10 in functions is set to functionStatus. Every
                        // other function bit stays false, and speed is passed as null so only the
                        // function group is sent.
                        int functionGroupIndex = getFunctionGroup(functionIndex);

                        if (functionGroupIndex > -1) {
                            LOGGER.debug("functions have changed, functionGroupIndex: {}", functionGroupIndex);
                            // The constructor size is only an initial capacity; BitSet grows on
                            // set, so functions can hold index 10 although it was sized for 3
                            // bits.
                            BitSet activeFunctions = new BitSet(functionGroupIndex + 1);
                            activeFunctions.set(functionGroupIndex, true);
                            BitSet functions = new BitSet(functionGroupIndex + 1);
                            functions.set(functionIndex, functionStatus);

                            CommandStationNodeInterface csNode = getCommandStationNode(connection);
                            commandStationService.setSpeed(
                                connection.getConnectionId(), csNode, locoAddress, speedSteps, null, direction,
                                activeFunctions, functions, context);
                        }
                        else {
                            // This branch is reached for functionIndex 29 and above, where
                            // getFunctionGroup returns -1 and nothing is sent.
                            LOGGER.warn("Function > F28 are not supported.");
                        }
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Drive loco failed.", ex);
                    }
                }

                @Override
                public void publishDccAccessory(int accessoryAddress, int aspect) {
                    LOGGER
                        .info("DCC accessory, accessoryAddress: {}, aspect: {}", accessoryAddress, aspect);

                    try {
                        CommandStationNodeInterface csNode = getCommandStationNode(connection);
                        AddressData dccAccessoryAddress =
                            new AddressData(accessoryAddress, AddressTypeEnum.ACCESSORY);

                        // The accessory is sent with a time value of 5 in UNIT_100MS units and
                        // OUTPUT_UNIT timing control for every aspect.
                        commandStationService.setDccAccessory(
                            connection.getConnectionId(), csNode, dccAccessoryAddress, aspect, 5,
                            TimeBaseUnitEnum.UNIT_100MS, TimingControlEnum.OUTPUT_UNIT);

                    }
                    catch (Exception ex) {
                        LOGGER.warn("Switch DCC accessory failed.", ex);
                    }
                }
            };
            // The receiver gets this instance as its LocoListService, so it can call
            // getOrCreateLoco, which reads the connection field.
            z21Receiver = z21ReceiverFactory.createZ21Receiver(
                integrationSettings, z21Integration, z21ReceiverStatusModel, this);

            try {
                // The receiver starts before the address is resolved, so an UnknownHostException
                // below leaves it running and only skips the console message.
                z21Receiver.start();

                int z21ListenPort = integrationSettings.getListenPortZ21();
                String bindAddress = integrationSettings.getBindAddressZ21();

                InetAddress localAddress = null;
                // For the wildcard bind address a local IPv4 address is shown instead; any other
                // value is resolved with InetAddress.getByName.
                if ("0.0.0.0".equals(bindAddress)) {
                    localAddress = NetworkAddressHelper.getLocalAddressOfType(Inet4Address.class);
                }
                else {
                    localAddress = InetAddress.getByName(bindAddress);
                }
                LOGGER.info(
                    "Started the Z21 receiver. Connect with Z21 device to host address: {}, port: {}",
                    localAddress, z21ListenPort);

                applicationEventPublisher
                    .publishEvent(new ConsoleMessageEvent(ConsoleColor.black,
                        "Started the Z21 receiver. Connect with Z21 device to host address: " + localAddress
                            + ", port: " + z21ListenPort,
                        false));
            }
            catch (UnknownHostException ex) {
                LOGGER.warn("Resolve local address failed.", ex);
            }
            catch (RuntimeException ex) {
                // RuntimeException from start or address lookup is reported in red on the console
                // and rethrown with the message only. The node lookups below do not run in that
                // case.
                LOGGER.warn("Start Z21 receiver failed.", ex);

                applicationEventPublisher.publishEvent(
                    new ConsoleMessageEvent(ConsoleColor.red,
                        "Start the Z21 receiver failed. " + "Reason: " + ex.getMessage()));
                throw new RuntimeException("Start Z21 receiver failed: " + ex.getMessage());
            }

            // Each lookup has its own try, so a missing or failing command station does not
            // prevent the booster lookup.
            try {
                // find given command station
                findCommandStationNode(connectionId);
            }
            catch (Exception ex) {
                LOGGER.info("Find command station node failed.");
            }

            try {
                // find given booster node
                findBoosterNode(connectionId);
            }
            catch (Exception ex) {
                LOGGER.info("Find booster node failed.");
            }
        }
        else {
            LOGGER.warn("The receiver is assigned already.");
        }
    }

    /**
     * Maps a function number to its group: 0 to 4 give 0, 5 to 8 give 1, 9 to 12 give 2, 13 to 20
     * give 3, 21 to 28 give 4, and 29 or more give -1. For example, F17 maps to group 3. A
     * negative index falls into group 0.
     */
    private static int getFunctionGroup(int functionIndex) {
        int functionGroupIndex = 0;
        if (functionIndex < 5) {
            functionGroupIndex = 0;
        }
        else if (functionIndex < 9) {
            functionGroupIndex = 1;
        }
        else if (functionIndex < 13) {
            functionGroupIndex = 2;
        }
        else if (functionIndex < 21) {
            functionGroupIndex = 3;
        }
        else if (functionIndex < 29) {
            functionGroupIndex = 4;
        }
        else {
            LOGGER.warn("Function > 28 uses binary state operation.");
            functionGroupIndex = -1;
        }
        return functionGroupIndex;
    }

    /**
     * Every step checks for null before acting, so repeated calls are allowed; a second call only
     * logs that no receiver is assigned. It is called on DISCONNECTED and from shutdown.
     */
    protected void stopReceiver() {
        LOGGER.info("Stop the receiver.");
        // The node list and state subscriptions are disposed before z21Receiver is cleared. Their
        // handlers call z21Receiver without a null check. Clearing them also lets the next start
        // subscribe again.
        compDispNodeUpdates.clear();
        // Nulling the container, not only disposing it, lets getCommandStationStatus subscribe
        // again on the next run.
        if (compDispCsStatus != null) {
            compDispCsStatus.dispose();
            compDispCsStatus = null;
        }
        if (compDispBoosterStatus != null) {
            compDispBoosterStatus.dispose();
            compDispBoosterStatus = null;
        }

        if (compDispLocoListActions != null) {
            compDispLocoListActions.dispose();
            compDispLocoListActions = null;
        }

        if (z21Receiver != null) {
            // The stop message below reads the port and bind address from current settings, which
            // may differ from the values in use when the receiver started.
            z21Receiver.stop();
            z21Receiver = null;

            try {
                int z21ListenPort = integrationSettings.getListenPortZ21();
                String bindAddress = integrationSettings.getBindAddressZ21();

                InetAddress localAddress = null;
                if ("0.0.0.0".equals(bindAddress)) {
                    localAddress = NetworkAddressHelper.getLocalAddressOfType(Inet4Address.class);
                }
                else {
                    localAddress = InetAddress.getByName(bindAddress);
                }

                applicationEventPublisher.publishEvent(
                    new ConsoleMessageEvent(
                        ConsoleColor.black,
                        "Stopped the Z21 receiver running on host address: " + localAddress + ", port: "
                            + z21ListenPort,
                        false));
            }
            catch (UnknownHostException ex) {
                LOGGER.warn("Resolve local address failed.", ex);
            }
            catch (TaskRejectedException ex) {
                // Only UnknownHostException and TaskRejectedException are caught here; any other
                // exception propagates and skips the load-status disposal below.
                LOGGER.warn("Publish application event failed.", ex);
            }
        }
        else {
            LOGGER.info("No receiver assigned.");
        }

        // Disposed last, so no FINISHED emission can restart the receiver until a new CONNECTED
        // phase creates a fresh subscription.
        if (compDispConnectionLoadStatus != null) {
            LOGGER.info("Dispose and release the compDispConnectionLoadStatus.");
            compDispConnectionLoadStatus.dispose();
            compDispConnectionLoadStatus = null;
        }
    }

    /**
     * Sets the connection field, subscribes to node list changes so a command station added later
     * still gets a state subscription, and then handles the command station already present. The
     * loco list is loaded only for a command station found at call time, not for one added later.
     */
    private void findCommandStationNode(String connectionId) {
        // find the connection
        connection = connectionService.find(connectionId);

        NodeProvider nodeProvider = connection.getNodeProvider();
        Disposable dispNodeUpdates = nodeProvider.subscribeNodeListChanges(
            nodeUpdate -> {
                LOGGER.info("Received nodeUpdate: {}", nodeUpdate);

                switch (nodeUpdate.getNodeAction()) {
                    case ADD:
                        // A newly added node goes through the same selection rules as
                        // getCommandStationNode: the RF basis filter, a match on the configured
                        // node name, or else any node with command station functions. Only the
                        // first node that passes subscribes, because compDispCsStatus is then set.
                        if (NodeUtils.hasCommandStationFunctions(nodeUpdate.getNode().getUniqueId())) {
                            LOGGER.info("New command station node detected: {}", nodeUpdate.getNode());

                            NodeInterface node = nodeUpdate.getNode();
                            CommandStationNodeInterface csNode = node.getCommandStationNode();

                            if (integrationSettings.isUseRfBasis()) {
                                if (rfBasisFilter.test(node)) {
                                    getCommandStationStatus(csNode);
                                }
                            }
                            else {
                                // check settings
                                if (integrationSettings.isUseCommandStationNodeName()
                                    && !StringUtils.isBlank(integrationSettings.getCommandStationNodeName())) {
                                    // fetch name of node

                                    String commandStationNodeName = integrationSettings.getCommandStationNodeName();
                                    // Compares stored string 1 of the underlying node, the same
                                    // string getCommandStationNode filters on.
                                    String currentCommandStationNodeName =
                                        csNode.getNode().getNode().getStoredString(1);

                                    if (commandStationNodeName.equals(currentCommandStationNodeName)) {
                                        getCommandStationStatus(csNode);
                                    }
                                    else {
                                        LOGGER.warn(
                                            "The command station does not match the configured node name: {}, currentCommandStationNodeName: {}",
                                            commandStationNodeName, currentCommandStationNodeName);
                                    }
                                }
                                else {
                                    getCommandStationStatus(csNode);
                                }

                            }
                        }
                        break;

                    // Updates are only logged; an existing state subscription is neither replaced
                    // nor renewed.
                    case UPDATE:
                        if (NodeUtils.hasCommandStationFunctions(nodeUpdate.getNode().getUniqueId())) {
                            LOGGER.info("Updated command station node detected: {}", nodeUpdate.getNode());
                        }
                        break;
                    default:
                        break;
                }

            },
            error -> LOGGER.warn("Subscribed nodeUpdates caused an error.", error));
        // stopReceiver disposes these node list subscriptions.
        compDispNodeUpdates.add(dispNodeUpdates);

        // Handles command stations that already exist, since the subscription above only reports
        // later changes.
        CommandStationNodeInterface csNode = getCommandStationNode(connection);
        if (csNode != null) {
            getCommandStationStatus(csNode);
            loadLocoList(csNode);
        }
        else {
            LOGGER.warn("No command station node available.");
        }

    }

    /**
     * Called on every Z21 command, so the node is re-resolved each time rather than cached. In RF
     * basis mode the first node passing rfBasisFilter is used. With a configured, non-blank name,
     * the first node whose stored string 1 equals it is used. Otherwise the first node from
     * findNodesByClass is used. Returns null when the list is empty or nothing matches.
     */
    private CommandStationNodeInterface getCommandStationNode(final CalnevanConnection connection) {
        List<NodeInterface> commandStationNodes = connection.getNodeProvider().findNodesByClass(
            ClassIdEnum.BIT_DCC_GEN_DRIVE_AND_SWITCH);

        if (CollectionUtils.isNotEmpty(commandStationNodes)) {
            NodeInterface node = null;

            if (integrationSettings.isUseRfBasis()) {
                node = commandStationNodes.stream().filter(rfBasisFilter).findFirst().orElse(null);
            }
            else {

                // if another node is preferred use it as reference for the command station.
                if (integrationSettings.isUseCommandStationNodeName()
                    && !StringUtils.isBlank(integrationSettings.getCommandStationNodeName())) {
                    String commandStationNodeName = integrationSettings.getCommandStationNodeName();
                    LOGGER.info("Search for node with name: {}", commandStationNodeName);

                    node = commandStationNodes
                        .stream()
                        .filter(cs -> commandStationNodeName.equals(cs.getNode().getStoredString(1))).findFirst()
                        .orElse(null);
                    LOGGER.info("Found node with name: {}", node);
                }
                else {
                    node = commandStationNodes.get(0);
                }
            }

            if (node != null) {

                return node.getCommandStationNode();
            }

            LOGGER.warn("No command station or RF Basis Master node available.");
        }
        else {
            LOGGER.warn("No command station node available.");
        }
        return null;
    }

    /**
     * Subscribes once per receiver run and then pushes the current status, so Z21 clients get a
     * value before the first change. A null status is dropped in publishCommandStationStateToZ21.
     */
    private void getCommandStationStatus(final CommandStationNodeInterface csNode) {
        LOGGER.info("Get the command station state of node: {}", csNode);

        if (compDispCsStatus != null) {
            // lets assume the subscription is still up to date
            LOGGER
                .info("The compDispCsStatus is assigned already. Skip subscribe to changes of command station state.");
            return;
        }

        compDispCsStatus = new CompositeDisposable();

        LOGGER.info("Subscribe to csState changes on node: {}", csNode);
        Disposable disp = csNode.subscribeSubjectCommandStationState(
            changedState -> {
                LOGGER.info("The csState has been changed: {}", changedState);

                publishCommandStationStateToZ21(changedState);

            }, error -> LOGGER.warn("Subscribed command station state caused an error.", error),
            () -> LOGGER.info("Subscription of csState has completed."));
        compDispCsStatus.add(disp);

        CommandStationStatus csState = csNode.getCommandStationStatus();
        // publish the initial state
        publishCommandStationStateToZ21(csState);
    }

    /**
     * Loads the list and hands it to the receiver, subscribes to loco list actions for this
     * connection id only, and then sends a LOCO_LIST query to the command station.
     */
    private void loadLocoList(final CommandStationNodeInterface csNode) {
        LOGGER.info("Load the locoList for csNode: {}", csNode);

        List<LocoListModel> locoList = locoService.loadLocoList(connection.getConnectionId(), csNode);

        // update the locoList in the receiver
        z21Receiver.setLocoList(locoList);

        // Existing subscriptions are kept, so each call adds one more action subscription to the
        // same container until stopReceiver disposes it.
        if (compDispLocoListActions == null) {
            compDispLocoListActions = new CompositeDisposable();
        }
        Disposable dispConnectionActions =
            locoService.subscribeLocoListActions(ca -> {
                if (connection.getConnectionId().equals(ca.getConnectionId())) {
                    processLocoListAction(ca);
                }
            }, error -> LOGGER.warn("The locoList actions signalled a failure:", error));
        compDispLocoListActions.add(dispConnectionActions);

        locoService.queryCommandStationList(
            connection.getConnectionId(), csNode, CsQueryTypeEnum.LOCO_LIST, null);
    }

    /**
     * Called by the receiver through the LocoListService interface. It resolves the command
     * station on each call and needs the connection field to be set.
     */
    @Override
    public LocoListModel getOrCreateLoco(int locoAddress) {

        CommandStationNodeInterface csNode = getCommandStationNode(connection);
        return locoService.getOrCreateLoco(connection.getConnectionId(), csNode, locoAddress);
    }

    private void processLocoListAction(final LocoListChangeAction ca) {

        // forward the change of the locoList to the receiver
        if (z21Receiver != null) {
            z21Receiver.processLocoListChangeAction(ca);
        }
    }

    /**
     * In RF basis mode no booster is looked up; the booster state sent to Z21 is instead derived
     * from the command station state in publishCommandStationStateToZ21. The connection is looked
     * up here only if findCommandStationNode did not assign it.
     */
    private void findBoosterNode(String connectionId) {

        if (integrationSettings.isUseRfBasis()) {
            LOGGER.info("The RF Basis has no booster functions.");
            return;
        }

        if (connection == null) {
            connection = connectionService.find(connectionId);
        }

        NodeProvider nodeProvider = connection.getNodeProvider();
        Disposable dispNodeUpdates = nodeProvider.subscribeNodeListChanges(
            nodeUpdate -> {
                LOGGER.info("Received nodeUpdate: {}", nodeUpdate);

                switch (nodeUpdate.getNodeAction()) {
                    case ADD:
                        // Every added node with booster functions calls getBoosterStatus, but only
                        // the first one subscribes while compDispBoosterStatus is set.
                        if (NodeUtils.hasBoosterFunctions(nodeUpdate.getNode().getUniqueId())) {
                            LOGGER.info("New booster node detected: {}", nodeUpdate.getNode());

                            NodeInterface node = nodeUpdate.getNode();
                            BoosterNodeInterface boosterNode = node.getBoosterNode();

                            getBoosterStatus(boosterNode);
                        }
                        break;

                    default:
                        break;
                }

            },
            error -> LOGGER.warn("Subscribed nodeUpdates caused an error.", error));
        compDispNodeUpdates.add(dispNodeUpdates);

        // Handles boosters that already exist, since the subscription above only reports later
        // additions.
        BoosterNodeInterface boosterNode = getBoosterNode(connection);
        if (boosterNode != null) {
            getBoosterStatus(boosterNode);
        }
        else {
            LOGGER.warn("No booster node available.");
        }
    }

    /**
     * Prefers the booster at the interface (root) address and otherwise takes the first node from
     * findNodesByClass; returns null for an empty list.
     */
    private BoosterNodeInterface getBoosterNode(final CalnevanConnection connection) {
        List<NodeInterface> boosterNodes =
            connection.getNodeProvider().findNodesByClass(ClassIdEnum.BIT_BOOSTER);

        if (CollectionUtils.isNotEmpty(boosterNodes)) {
            // prefer the interface node
            NodeInterface node =
                boosterNodes.stream().filter(booster -> Arrays.equals(Node.ROOTNODE_ADDR, booster.getAddr()))
                    .findFirst()
                    .orElseGet(() -> boosterNodes.get(0));

            LOGGER.info("Found booster node: {}", node);

            return node.getBoosterNode();
        }
        else {
            LOGGER.warn("No booster node available.");
        }
        return null;
    }

    /**
     * Unlike getBoosterNode, returns every booster node; setBoosterState uses it when the
     * interface node has no booster functions.
     */
    private List<NodeInterface> getBoosterNodes(final CalnevanConnection connection) {
        return connection.getNodeProvider().findNodesByClass(ClassIdEnum.BIT_BOOSTER);
    }

    private void getBoosterStatus(final BoosterNodeInterface boosterNode) {
        LOGGER.info("Get the booster state of node: {}", boosterNode);

        if (compDispBoosterStatus != null) {
            // lets assume the subscription is still up to date
            LOGGER.info("The compDispBoosterStatus is assigned already. Skip subscribe to changes of booster state.");
            return;
        }

        compDispBoosterStatus = new CompositeDisposable();
        Disposable disp = boosterNode.subscribeSubjectBoosterState(
            changedState -> {
                LOGGER.info("The booster state has been changed: {}", changedState);
                publishBoosterStateToZ21(changedState);
            }, error -> LOGGER.warn("Subscribed booster state caused an error.", error),
            () -> LOGGER.info("Subscription of booster state has completed."));
        compDispBoosterStatus.add(disp);

        BoosterStatus boosterState = boosterNode.getBoosterStatus();
        publishBoosterStateToZ21(boosterState);
    }

    /**
     * Maps any Z21 state to just STOP or GO: off states become STOP and every other state becomes
     * GO.
     */
    private void setCommandStationState(final CommandStationState csState) {
        LOGGER.info("Set the new csState: {}", csState);
        try {

            CommandStationNodeInterface csNode = getCommandStationNode(connection);
            commandStationService.setCommandStationState(
                connection.getConnectionId(), csNode,
                CommandStationState.isOffState(csState) ? CommandStationStatus.STOP : CommandStationStatus.GO);

        }
        catch (Exception ex) {
            LOGGER.warn("Set the new csState failed.", ex);
        }
    }

    /**
     * In RF basis mode only the command station state is sent. Otherwise the command station state
     * is sent first and the booster state after it, in separate try blocks so that a failed
     * command station call does not skip the booster update.
     */
    private void setBoosterState(final BoosterStatus boosterState) {
        LOGGER.info("Set the new boosterState: {}", boosterState);

        if (integrationSettings.isUseRfBasis()) {
            try {

                // This csState value is used only for logging; the value sent is derived with
                // BoosterStatus.isOffState.
                final CommandStationState csState =
                    (BoosterStatus.OFF == boosterState) ? CommandStationState.STOP : CommandStationState.GO;
                LOGGER.info("RF Basis is used, send csState instead of boosterState: {}", csState);

                CommandStationNodeInterface csNode = getCommandStationNode(connection);
                commandStationService.setCommandStationState(
                    connection.getConnectionId(), csNode,
                    BoosterStatus.isOffState(boosterState)
                        ? CommandStationStatus.STOP : CommandStationStatus.GO);

            }
            catch (Exception ex) {
                LOGGER.warn("Set the new csState failed.", ex);
            }
        }
        else {

            // send the command station state before the booster state
            try {
                final CommandStationState csState =
                    (BoosterStatus.OFF == boosterState) ? CommandStationState.STOP : CommandStationState.GO;
                LOGGER.info("Send csState: {}, before send boosterState: {}", csState, boosterState);

                CommandStationNodeInterface csNode = getCommandStationNode(connection);
                commandStationService.setCommandStationState(
                    connection.getConnectionId(), csNode,
                    BoosterStatus.isOffState(boosterState)
                        ? CommandStationStatus.STOP : CommandStationStatus.GO);

            }
            catch (Exception ex) {
                LOGGER.warn("Set the new csState failed.", ex);
            }

            try {
                // If the interface node has booster functions, only it receives the booster state;
                // otherwise every BIT_BOOSTER node does.
                final NodeInterface interfaceNode =
                    connection.getNodeProvider().findNodeByAddress(Node.ROOTNODE_ADDR);
                if (interfaceNode != null && NodeUtils.hasBoosterFunctions(interfaceNode.getUniqueId())) {

                    LOGGER.info(
                        "Set the new booster status on the interface node: {}, boosterState: {}", interfaceNode,
                        boosterState);
                    boosterService.setBoosterState(
                        connection.getConnectionId(), interfaceNode.getBoosterNode(), boosterState);
                }
                else {
                    // fetch the booster node
                    List<NodeInterface> boosterNodes = getBoosterNodes(connection);

                    // The catch sits outside the loop, so an exception on one booster stops the
                    // update for the remaining ones.
                    for (NodeInterface boosterNode : boosterNodes) {
                        LOGGER.info(
                            "Set the new booster status on the booster node: {}, boosterState: {}",
                            boosterNode, boosterState);

                        boosterService
                            .setBoosterState(connection.getConnectionId(), boosterNode.getBoosterNode(), boosterState);
                    }
                }
            }
            catch (Exception ex) {
                LOGGER.warn("Set the new boosterState failed.", ex);
            }
        }
    }

    /**
     * A null status is ignored. In RF basis mode a booster status derived from it is also
     * published: OFF for off states, ON otherwise.
     */
    private void publishCommandStationStateToZ21(final CommandStationStatus csState) {
        LOGGER.info("Publish current csState to Z21: {}", csState);

        if (csState != null) {
            z21Receiver.publishCommandStationState(csState);

            if (integrationSettings.isUseRfBasis()) {
                // if the RF basis master is used the booster state must be sent also in this case
                final BoosterStatus boosterState =
                    CommandStationStatus.isOffState(csState) ? BoosterStatus.OFF : BoosterStatus.ON;
                publishBoosterStateToZ21(boosterState);
            }
        }
    }

    /**
     * A null status is ignored; otherwise it is passed to the receiver unchanged.
     */
    private void publishBoosterStateToZ21(final BoosterStatus boosterState) {
        LOGGER.info("Publish current booster state to Z21: {}", boosterState);

        if (boosterState != null) {
            z21Receiver.publishBoosterState(boosterState);
        }
    }
}
