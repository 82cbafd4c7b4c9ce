/*
 * Bridges manual DCC accessory commands reported by a command station node to CalneVan accessory
 * switches. Once the application is ready, it watches the "main" connection. When that connection
 * connects and the setting is enabled, it waits for the connection's load status to reach
 * FINISHED, then starts the accessory mapping and a message adapter on a chosen command station
 * node. Each COIL_ON manual accessory event goes to the mapping service, whose per-target callback
 * switches the matching accessory on a node of the same connection. The property listener on the
 * enable setting and the disconnect path dispose the adapter and stop the mapping; the connection
 * and adapter fields are the state these paths share.
 */
package org.calnevan.wizard.integration.core.calnevan;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.enums.ActivateCoilEnum;
import org.calnevan.jbidibc.messages.enums.ClassIdEnum;
import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.SwitchingNodeInterface;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.model.connection.event.CommandStationAccessoryManualMessageEvent;
import org.calnevan.wizard.api.notification.ConnectionLoadStatus;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.common.event.WizardApplicationReadyEvent;
import org.calnevan.wizard.common.model.settings.IntegrationSettingsInterface;
import org.calnevan.wizard.core.model.connection.MessageAdapter;
import org.calnevan.wizard.core.model.connection.MessageEventConsumer;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.integration.core.mapping.AccessoryMappingService;
import org.calnevan.wizard.integration.core.z21lan.StatusModel;
import org.calnevan.wizard.integration.core.z21lan.Z21ReceiverStatusModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

/**
 * Maps manual DCC accessory commands seen by the command station node on the "main" connection to
 * CalneVan accessory aspects. It runs only while accessory mapping for CalneVan is enabled in the
 * integration settings.
 */
public class CalnevanDccAccessoryManualService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanDccAccessoryManualService.class);

    /**
     * Holds the connection status subscription made in applicationReady; shutdown disposes it and
     * sets it to null.
     */
    private CompositeDisposable compDisp;

    /**
     * Holds the load status subscription of the current main connection; it is replaced on each
     * CONNECTED change, disposed by stopReceiver and null when none is active.
     */
    private CompositeDisposable compDispConnectionLoadStatus;

    private final ConnectionService connectionService;

    private final AccessoryMappingService accessoryMappingService;

    private final SwitchingNodeService switchingNodeService;

    private final IntegrationSettingsInterface integrationSettings;

    private final Z21ReceiverStatusModel z21ReceiverStatusModel;

    /**
     * Built once in the constructor so the same instance can be added in applicationReady and
     * removed in shutdown.
     */
    private final PropertyChangeListener listener;

    /**
     * Assigned only by startReceiver; setCalnevanAccessory uses it for the node lookup and the
     * connection id of each switch, so it stays null until the first start.
     */
    private CalnevanConnection connection;

    /**
     * The active adapter, or null after disposeMessageAdapter; at most one exists, because
     * startReceiver disposes the old one before it creates a new one.
     */
    private MessageAdapter messageAdapter;

    /**
     * Accepts a node only if it is an RF basis node whose cell number feature is present and
     * equals 0 or 1. A missing feature gives null and rejects the node, and a cell number of 2
     * also returns false.
     */
    private final Predicate<NodeInterface> rfBasisFilter = cs -> {
        if (ProductUtils.isRFBasisNode(cs.getUniqueId())) {
            Integer featureValue =
                Feature.getIntegerFeatureValue(cs.getNode().getFeatures(), FeatureEnum.FEATURE_CELL_NUMBER);
            // check if the Feature contains a valid RF Basis Master value
            if (featureValue != null && (featureValue.intValue() == 0 || featureValue.intValue() == 1)) {
                LOGGER.info("Found master RF basis: {}", cs);
                return true;
            }
        }
        return false;
    };

    /**
     * Only stores the dependencies and builds the listener; nothing is subscribed until
     * applicationReady runs.
     */
    public CalnevanDccAccessoryManualService(final ConnectionService connectionService,
        final AccessoryMappingService accessoryMappingService, final SwitchingNodeService switchingNodeService,
        final IntegrationSettingsInterface integrationSettings,
        final Z21ReceiverStatusModel z21ReceiverStatusModel) {
        this.connectionService = connectionService;
        this.accessoryMappingService = accessoryMappingService;
        this.switchingNodeService = switchingNodeService;
        this.integrationSettings = integrationSettings;
        this.z21ReceiverStatusModel = z21ReceiverStatusModel;

        // update the receiver status and stop or restart the mapping when it is enabled or disabled
        listener = evt -> {
            // The setting is read again here rather than taken from the event. Switching it off
            // sets the status to disabled and stops everything. Switching it on while the status
            // is disabled moves it to disconnected and, if "main" is connected, starts the
            // receiver at once without waiting for a load status change.
            boolean isAccessoryMappingCalnevanEnabled = integrationSettings.isAccessoryMappingCalnevanEnabled();
            // Disabling leaves the load status subscription in place; a later FINISHED still
            // reaches startReceiver, which checks the setting again and only logs.
            if (!isAccessoryMappingCalnevanEnabled) {
                z21ReceiverStatusModel.setReceiverStatus(StatusModel.ReceiverStatus.disabled);
                disposeMessageAdapter();
                stopAccessoryMapping();
            } else if (z21ReceiverStatusModel.getReceiverStatus() == StatusModel.ReceiverStatus.disabled) {
                z21ReceiverStatusModel.setReceiverStatus(StatusModel.ReceiverStatus.disconnected);
            }
            if (isAccessoryMappingCalnevanEnabled && connectionService.isConnected("main")) {
                startReceiver("main");
            }
        };
    }

    @EventListener(WizardApplicationReadyEvent.class)
    void applicationReady() {
        LOGGER.info("Received the WizardApplicationReadyEvent.");

        // A new CompositeDisposable is made on each ready event; the property listener is
        // registered only after the status subscription exists.
        compDisp = new CompositeDisposable();

        // subscribe to connection status changes
        Disposable dispConnectionStatus = connectionService.subscribeConnectionStatusChanges(ci -> {
                LOGGER.info("Received connection status change: {}", ci);
                // first connection is a main connection
                if (ci.getConnectionId().equals("main")) {
                    LOGGER.info("The status of the main connection has been changed.");
                    switch (ci.getConnectionState().getActualPhase()) {
                    case CONNECTED:
                        LOGGER.info("The main connection was connected.");
                        if (integrationSettings.isAccessoryMappingCalnevanEnabled()) {
                            try {
                                // This is a local variable; the field of the same name is set
                                // later by startReceiver.
                                CalnevanConnection connection = connectionService.find(ci.getConnectionId());

                                // dispose the load status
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
                                        // Only a FINISHED status of this same connection starts
                                        // the receiver, so the node lookup in startReceiver runs
                                        // after loading has finished; each further FINISHED
                                        // restarts it.
                                        if (cls.getConnectionId().equals(ci.getConnectionId())
                                            && cls.getConnectionLoadStatus() == ConnectionLoadStatus.ConnectionLoadStatusEnum.FINISHED) {
                                            LOGGER.info(
                                                "The loadStatus of the connection has been changed, start the calnevan DCC manual accessory mapping. Current connection: {}",
                                                ci.getConnectionId());
                                            startReceiver(ci.getConnectionId());
                                        }
                                    }, t -> {
                                        LOGGER.warn("Error while listen to node status info changes.", t);
                                    }, () -> {
                                        LOGGER.info("node status info changes have completed.");
                                    });
                                compDispConnectionLoadStatus.add(dispNodeStatusInfo);
                            } catch (Exception ex) {
                                LOGGER.warn("Subscribe to node status information failed.", ex);
                            }

                        } else {
                            LOGGER.info("Start the calnevan DCC manual accessory mapping is disabled in settings.");
                        }
                        break;
                    case DISCONNECTED:
                        // stopReceiver disposes the adapter, stops the mapping and drops the load
                        // status subscription.
                        LOGGER.info("The main connection was disconnected.");

                        // stop the receiver
                        stopReceiver();
                    default:
                    }
                }

            }, t -> {
                LOGGER.warn("Error while listen to connection status changes.");
            }, () -> {
                LOGGER.info("Connection status changes have completed.");
            });
        compDisp.add(dispConnectionStatus);
        integrationSettings.addPropertyChangeListener("accessoryMappingCalnevanEnabled", listener);
    }

    /**
     * compDisp is checked for null, so shutdown also works when applicationReady never ran;
     * stopReceiver and the listener removal run in both cases.
     */
    @PreDestroy
    public void shutdown() {
        LOGGER.info("Shutdown the connection listener.");

        if (compDisp != null) {
            compDisp.dispose();
            compDisp = null;
        }

        // stop the receiver
        stopReceiver();

        // remove the property change listener
        integrationSettings.removePropertyChangeListener("accessoryMappingCalnevanEnabled", listener);
    }

    /**
     * Start the accessory mapping and listen for manual DCC accessory messages of the command station node.
     */
    protected void startReceiver(final String connectionId) {
        LOGGER.info("Start the calnevan DCC manual accessory mapping for connectionId: {}", connectionId);
        // The setting is checked here as well, because both the load status subscription and the
        // property listener call this method.
        if (integrationSettings.isAccessoryMappingCalnevanEnabled()) {
            // a repeated start replaces the message adapter of the previous one
            disposeMessageAdapter();

            // start the accessory mapping
            startAccessoryMapping();

            // find command station node in connection
            connection = connectionService.find(connectionId);
            // The connection field is assigned before the node lookup. setCalnevanAccessory then
            // switches nodes on the connection that produced the events, even when no command
            // station node is found here.
            CommandStationNodeInterface csNode = getCommandStationNode(connection);
            // Returning here leaves the mapping started and the connection field set, but no
            // adapter is listening, so no events are mapped until the next start.
            if (csNode == null) {
                LOGGER.warn("No command station node found, the message adapter is not started.");
                return;
            }

            // create the MessageAdapter for the command station node
            messageAdapter = new MessageAdapter(connectionService) {

                @Override
                protected void prepareMessageMap(
                    Map<Class<? extends AbstractMessageEvent>, MessageEventConsumer<AbstractMessageEvent, NodeInterface>> messageActionMap) {
                    LOGGER.info("Prepare the message map.");
                    // Only this event type is registered, so the adapter acts on no other message
                    // class.
                    messageActionMap.put(CommandStationAccessoryManualMessageEvent.class, (evt, node) -> {
                        CommandStationAccessoryManualMessageEvent event = (CommandStationAccessoryManualMessageEvent) evt;
                        AddressData decoderAddress = event.getDecoderAddress();
                        ActivateCoilEnum activate = event.getActivate();
                        int aspect = event.getAspect();
                        LOGGER.info(
                            "Received dcc accessory manual, decoderAddress: {}, activate: {}, aspect: {}",
                            decoderAddress, activate, aspect);
                        // Any activate state other than COIL_ON drops the event before the mapping
                        // service sees it.
                        if (ActivateCoilEnum.COIL_ON != activate) {
                            LOGGER.info("Skip activate mapping because activate state is not COIL_ON.");
                            return;
                        }

                        // Only the numeric address is taken from AddressData and passed to
                        // processMapping together with the aspect.
                        int accessoryAddress = decoderAddress.getAddress();
                        // Each mapped CalneVan target is switched through setCalnevanAccessory, and a
                        // failure is logged inside the callback. The second callback only logs the
                        // DCC address and aspect.
                        accessoryMappingService.processMapping(accessoryAddress, aspect, (serialNumber, accessoryNumber, calnevanAspect) -> {
                            LOGGER.info("Set the calnevan accessory: {}, aspect: {}", accessoryNumber, calnevanAspect);
                            // setCalnevanAccessory already catches its own failures, so this catch
                            // only covers anything that escapes it.
                            try {
                                setCalnevanAccessory(serialNumber, accessoryNumber, calnevanAspect);
                            }
                            catch(Exception ex) {
                                LOGGER.warn("Switch calnevan accessory failed.", ex);
                            }

                        }, () -> {
                            LOGGER.info("Switch the DCC accessory: {}, aspect: {}", accessoryAddress, aspect);
                        });
                    });
                }

                @Override
                protected void onConnected(final CalnevanConnection connection) {
                    LOGGER.info("The messageAdapter was connected, connection: {}", connection);
                }

                @Override
                protected void onDisconnect() {
                    LOGGER.info("The messageAdapter is disconnected.");
                    super.onDisconnect();
                }

                @Override
                protected boolean isMatchingNode(final AbstractMessageEvent event, final NodeInterface node) {
                    // Returns true for every event and node pair, so this method filters nothing
                    // out.
                    LOGGER.trace("Check if the node is matching for this event: {}", event, node);
                    return true;
                }
            };

            // The adapter is bound to the chosen command station node before it is started.
            messageAdapter.setNode(csNode.getNode());

            messageAdapter.start();
        } else {
            LOGGER.info("Start the DCC accessory mapping is disabled in settings.");
        }
    }

    /**
     * Stop the message adapter and the accessory mapping and release the subscription to the connection load status.
     */
    protected void stopReceiver() {
        LOGGER.info("Stop the receiver.");

        // The adapter is disposed before the mapping service is stopped.
        disposeMessageAdapter();

        // stop the accessory mapping
        stopAccessoryMapping();

        if (compDispConnectionLoadStatus != null) {
            LOGGER.info("Dispose and release the compDispConnectionLoadStatus.");
            compDispConnectionLoadStatus.dispose();
            compDispConnectionLoadStatus = null;
        }
    }

    /**
     * Does nothing when no adapter exists; nulling the field makes a repeated call a no-op.
     */
    private void disposeMessageAdapter() {
        if (messageAdapter != null) {
            messageAdapter.dispose();
            messageAdapter = null;
        }
    }

    /**
     * A protected hook that delegates to the mapping service, used both by startReceiver and by
     * nothing else here.
     */
    protected void startAccessoryMapping() {
        accessoryMappingService.start();
    }

    /**
     * A protected hook that delegates to the mapping service; stopReceiver and the disable branch
     * of the listener call it.
     */
    protected void stopAccessoryMapping() {
        accessoryMappingService.stop();
    }

    /**
     * Looks up the node by serial number on the connection field and takes the first accessory
     * whose id equals accessoryNumber. An unknown serial gives a null node, so getNode throws; no
     * matching accessory makes orElseThrow throw; a null connection field also throws. Each of
     * these is caught and logged, and nothing is switched.
     */
    protected void setCalnevanAccessory(long serialNumber, int accessoryNumber, int aspect) {

        try {
            SwitchingNodeInterface accessoryNode = getAccessoryNode(connection, serialNumber);

            Accessory accessory =
                accessoryNode.getNode().getAccessories().stream()
                    .filter(acc -> {
                        return Objects.equals(accessoryNumber, acc.getId());
                    }).findFirst().orElseThrow();

            switchingNodeService.setAccessoryAspect(connection.getConnectionId(), accessoryNode, accessory, aspect);
        }
        catch(Exception ex) {
            LOGGER.warn("Switch calnevan accessory failed.", ex);
        }
    }

    /**
     * Find the accessory node with the provided unique id.
     *
     * @param connection the selected connection
     * @param serialNumber the unique id of the node
     * @return the node or null
     */
    private SwitchingNodeInterface getAccessoryNode(final CalnevanConnection connection, long serialNumber) {
        // The serial number from the mapping is used directly as the node's unique id.
        NodeInterface accessoryNode = connection.getNodeProvider().findNodeByUniqueId(serialNumber);

        return accessoryNode != null ? accessoryNode.getSwitchingNode() : null;
    }

    /**
     * Find the node with the command station or RF Basis Master feature.
     *
     * @param connection the connection
     * @return the selected command station node or null
     */
    private CommandStationNodeInterface getCommandStationNode(final CalnevanConnection connection) {

        // Candidates are the nodes with the BIT_DCC_GEN_DRIVE_AND_SWITCH class, in the order the
        // node provider returns them.
        List<NodeInterface> commandStationNodes =
            connection.getNodeProvider().findNodesByClass(ClassIdEnum.BIT_DCC_GEN_DRIVE_AND_SWITCH);

        if (CollectionUtils.isNotEmpty(commandStationNodes)) {
            NodeInterface node = null;

            // RF basis mode takes priority, and the name setting is ignored while it is on.
            if (integrationSettings.isUseRfBasis()) {
                node = commandStationNodes.stream().filter(rfBasisFilter).findFirst().orElse(null);
            }
            else {
                // A blank configured name falls through to the first node; for example, the name
                // setting on with "   " selects commandStationNodes.get(0).
                if (integrationSettings.isUseCommandStationNodeName() && !StringUtils.isBlank(integrationSettings.getCommandStationNodeName())) {
                    String commandStationNodeName = integrationSettings.getCommandStationNodeName();

                    LOGGER.info("Search for node with name: {}", commandStationNodeName);
                    node = commandStationNodes.stream()
                        .filter(cs -> {
                            // The stored string at index 1 is compared exactly and
                            // case-sensitively with the configured name; if no node matches, the
                            // result is null.
                            String nodeNameLabel = cs.getNode().getStoredString(1);
                            return commandStationNodeName.equals(nodeNameLabel);
                        }).findFirst()
                        .orElse(null);

                    LOGGER.info("Found node with name: {}", node);
                }
                else {
                    // With neither RF basis nor a name set, the first candidate wins; for
                    // candidates [A, B] this is A.
                    node = commandStationNodes.get(0);
                }
            }

            // A null node here means the RF basis or name filter matched no candidate.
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
}
