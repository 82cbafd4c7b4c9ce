/*
 * Keeps a live list of locomotive models per command station node, fed by drive state, drive
 * acknowledge and occupancy speed messages from that node and by drive state update events on the
 * connection. The first call for a node creates a container with its own message adapter, generic
 * event subscription and name change listener, and stores it in a registry keyed by node. Every
 * add, update, delete or clear is published as a LocoListChangeAction to subscribers. Loco names
 * and addresses are kept in a user devices file, read on the first load and written again whenever
 * a name changes or a loco is deleted. Most list changes run while holding the registry's monitor.
 */
package org.calnevan.wizard.core.service.loco;

import com.jgoodies.binding.beans.Model;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.core.schema.UserDevicesListFactory;
import org.calnevan.jbidibc.core.schema.decoder.commontypes.DecoderTypeType;
import org.calnevan.jbidibc.core.schema.decoder.userdevices.DecoderType;
import org.calnevan.jbidibc.core.schema.decoder.userdevices.UserDeviceType;
import org.calnevan.jbidibc.core.schema.decoder.userdevices.UserDevicesList;
import org.calnevan.jbidibc.core.schema.decoder.userdevices.UserDevicesType;
import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.DriveState;
import org.calnevan.jbidibc.messages.enums.CsQueryTypeEnum;
import org.calnevan.jbidibc.messages.enums.DirectionEnum;
import org.calnevan.jbidibc.messages.enums.DriveAcknowledge;
import org.calnevan.jbidibc.messages.utils.ConversionUtils;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.model.connection.event.CommandStationDriveAcknowledgeMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationDriveManualMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationDriveStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.DriveStateUpdateEvent;
import org.calnevan.wizard.api.model.connection.event.OccupancySpeedMessageEvent;
import org.calnevan.wizard.api.notification.LocoListChangeAction;
import org.calnevan.wizard.api.notification.LocoListChangeAction.LocoListAction;
import org.calnevan.wizard.api.notification.LocoListChangeAction.LocoListActionSource;
import org.calnevan.wizard.api.service.core.LocoService;
import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.core.model.connection.MessageAdapter;
import org.calnevan.wizard.core.model.connection.MessageEventConsumer;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.model.locolist.LocoListModel;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DefaultLocoService extends Model implements LocoService {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLocoService.class);

    /**
     * Supplies the user devices file, both for the first load and for every save.
     */
    private final SettingsService settingsService;

    /**
     * Only used to forward command station queries.
     */
    private final CommandStationService commandStationService;

    /**
     * Source of the generic event subscription and of the message adapter each node container
     * creates.
     */
    private final ConnectionService connectionService;

    /**
     * One container per command station node. Collections.synchronizedMap locks the map itself, so
     * compute in getLocoList and the synchronized (locoListRegistry) blocks share the same
     * monitor.
     */
    private final Map<CommandStationNodeInterface, LocoListContainer> locoListRegistry =
        Collections.synchronizedMap(new HashMap<CommandStationNodeInterface, LocoListContainer>());

    /**
     * Tells getLocoListInternal whether the user devices file has already been read;
     * removeAllLocos sets it back to false.
     */
    private final AtomicBoolean initalLoadPassed = new AtomicBoolean();

    /**
     * PublishSubject, so a subscriber receives only the actions fired after it subscribed, never
     * earlier ones.
     */
    private PublishSubject<LocoListChangeAction> subjectLocoListActions = PublishSubject.create();

    /**
     * The user devices document that was last loaded or created. toUserDevicesList changes this
     * one instance in place, so each save writes every entry collected so far, not only the
     * current node's.
     */
    private UserDevicesList userDevicesList;

    public DefaultLocoService(final SettingsService settingsService, final CommandStationService commandStationService,
        final ConnectionService connectionService) {
        this.settingsService = settingsService;
        this.commandStationService = commandStationService;
        this.connectionService = connectionService;
    }

    /**
     * Builds the resources for one node: a listener that saves names, a generic event subscription
     * and a started message adapter. It runs inside compute from getLocoList, so the registry lock
     * is held while the adapter starts.
     */
    private LocoListContainer createLocoListContainer(
        final String connectionId, final CommandStationNodeInterface node) {
        final List<LocoListModel> locoListModels = new ArrayList<>();

        // One listener per container, shared by every loco model in its list, so removeLoco and
        // removeAllLocos can detach it again with the same instance.
        final PropertyChangeListener locoChangeListener = new PropertyChangeListener() {

            /**
             * This method gets called when a bound property is changed.
             * 
             * @param evt
             *            A PropertyChangeEvent object describing the event source and the property that has changed.
             */
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                // Only a change of locoName causes a save; speed, direction and other property
                // changes are ignored here.
                if ("locoName".equals(evt.getPropertyName())) {
                    LocoListModel loco = (LocoListModel) evt.getSource();
                    LOGGER.info("The loco name has been changed: {}", loco);
                    // perform save immediately
                    try {
                        // Writes the whole list of this node, not just the renamed loco; a failed
                        // save is only logged and the new name stays in the model.
                        UserDevicesList userDevicesList = toUserDevicesList(node, locoListModels);
                        saveUserDevicesList(userDevicesList);
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Save user devices list failed.", ex);
                    }
                }
            }
        };

        // subscribe to the generic events
        final Disposable dispGenericEvents =
            this.connectionService
                .subscribeGenericEvents(connectionId, ge -> {
                    LOGGER.info("Generic event is received: {}", ge);
                    // Other generic event types are only logged. The event's own connection id and
                    // node choose the list, not the values captured when the container was made.
                    if (ge instanceof DriveStateUpdateEvent) {
                        DriveStateUpdateEvent evt = (DriveStateUpdateEvent) ge;
                        final CommandStationNodeInterface csNode = evt.getNode();
                        addOrUpdateLoco(evt.getConnectionId(), csNode, evt);
                    }
                }, th -> {
                    LOGGER.warn("Subscription to generic events signalled an error.", th);
                }, () -> {
                    LOGGER.info("Subscription to generic events has completed.");
                });

        // Turns the node's messages into list updates. Each handler uses
        // node.getCommandStationNode() as the registry key, so the event's node picks the list it
        // changes.
        final MessageAdapter messageAdapter = new MessageAdapter(this.connectionService) {

            @Override
            protected void prepareMessageMap(
                final Map<Class<? extends AbstractMessageEvent>, MessageEventConsumer<AbstractMessageEvent, NodeInterface>> messageActionMap) {
                LOGGER.info("Prepare the message map.");
                // Drive state and drive manual messages (see below) both go to setDriveState, so a
                // manual drive change is handled exactly like a reported drive state.
                messageActionMap.put(CommandStationDriveStateMessageEvent.class,
                    (evt, node) -> {
                        CommandStationDriveStateMessageEvent event = (CommandStationDriveStateMessageEvent) evt;
                        DriveState driveState = event.getDriveState();
                        LOGGER.debug("Received drive state: {}", driveState);
                        setDriveState(evt.getConnectionId(), node.getCommandStationNode(), driveState);
                    });

                // Occupancy speed reports add the loco when its address is unknown, tagged with
                // the RAILCOM source.
                messageActionMap.put(OccupancySpeedMessageEvent.class,
                    (evt, node) -> {
                        OccupancySpeedMessageEvent event = (OccupancySpeedMessageEvent) evt;
                        AddressData addressData = event.getAddressData();
                        int speed = event.getSpeed();
                        LOGGER.debug("Received occupancy speed: {}, addressData: {}", speed, addressData);
                        setReportedSpeed(evt.getConnectionId(), node.getCommandStationNode(), addressData, speed);
                    });

                // A drive acknowledge carries only the DCC address and the acknowledge value; an
                // unknown address still gets a new list entry.
                messageActionMap.put(CommandStationDriveAcknowledgeMessageEvent.class,
                    (evt, node) -> {
                        CommandStationDriveAcknowledgeMessageEvent event =
                            (CommandStationDriveAcknowledgeMessageEvent) evt;
                        int dccAddress = event.getDccAddress();
                        DriveAcknowledge driveAcknowledge = event.getDriveAcknowledge();
                        LOGGER.info("Received command station drive ackn for dccAddress: {}, driveAcknowledge: {}",
                            dccAddress, driveAcknowledge);
                        setDriveAckn(evt.getConnectionId(), node.getCommandStationNode(), dccAddress, driveAcknowledge);
                    });

                messageActionMap.put(CommandStationDriveManualMessageEvent.class,
                    (evt, node) -> {
                        CommandStationDriveManualMessageEvent event = (CommandStationDriveManualMessageEvent) evt;
                        DriveState driveState = event.getDriveState();
                        LOGGER.debug("Received drive state: {}", driveState);
                        setDriveState(evt.getConnectionId(), node.getCommandStationNode(), driveState);
                    });
            }

            @Override
            protected void onConnected(final CalnevanConnection connection) {
                LOGGER.info("The messageAdapter was connected, connection: {}", connection);
            }

            // After the base handling, the generic event subscription is disposed and
            // removeAllLocos clears the containers of every node, not only this one, and resets
            // the initial load flag.
            @Override
            protected void onDisconnect() {
                LOGGER.info("The messageAdapter is disconnected.");
                super.onDisconnect();

                try {
                    dispGenericEvents.dispose();
                }
                catch (Exception ex) {
                    LOGGER.warn("Dispose subscription to generic events failed.", ex);
                }
                removeAllLocos();
            }

            // Returns true for every event, so any message the adapter receives reaches the
            // handlers in the map.
            @Override
            protected boolean isMatchingNode(final AbstractMessageEvent event, final NodeInterface node) {
                LOGGER.trace("Check if the node is matching for this event: {}", event, node);
                return true;
            }
        };
        // The adapter is bound to the node's underlying node before start; the container keeps it
        // so removeAllLocos can dispose it later.
        messageAdapter.setNode(node.getNode());

        messageAdapter.start();

        return new LocoListContainer(connectionId, locoChangeListener, locoListModels, messageAdapter,
            dispGenericEvents);
    }

    /**
     * Synchronized on the service itself, which is a different lock from the registry monitor.
     * Repeated calls return the same list that getLocoList hands out.
     */
    private synchronized List<LocoListModel> getLocoListInternal(
        final String connectionId, final CommandStationNodeInterface node) {

        // The file is read only once per connection. The flag is set even when there is no file or
        // no entries, so later calls never retry. removeAllLocos resets it.
        if (!this.initalLoadPassed.get()) {

            // load locos from userDevicesList
            File userDevicesFile = this.settingsService.prepareDefaultUserDevicesListFile();
            DecoderTypeType decoderType = DecoderTypeType.LOCO;

            // A null node falls through to LOCO. This picks the same type as getDecoderType.
            if (node != null && ProductUtils.isRFBasisNode(node.getNode().getUniqueId())) {
                decoderType = DecoderTypeType.CAR;
            }
            LOGGER.info("Look for userDevicesFile: {}", userDevicesFile);

            if (userDevicesFile != null) {
                UserDevicesList userDevicesList = UserDevicesListFactory.getUserDevicesList(userDevicesFile);
                this.userDevicesList = userDevicesList;

                // A file that cannot be read or has no devices container adds no locos, yet the
                // flag below is still set.
                if (userDevicesList != null && userDevicesList.getUserDevices() != null) {
                    List<UserDeviceType> locoDevices =
                        UserDevicesListFactory.findUserDevices(
                            decoderType, userDevicesList.getUserDevices().getUserDevice());

                    // add the loco(s) to loco list
                    for (UserDeviceType locoDevice : locoDevices) {
                        addLoco(connectionId, node, locoDevice);
                    }
                }
            }

            this.initalLoadPassed.set(true);
        }

        // Without a node seen before, this call creates the node's container; when locos were
        // loaded above, the addLoco calls already created it.
        return getLocoList(connectionId, node);
    }

    /**
     * Address 0 or below is ignored. An inactive output (outputActive 0) removes the loco, any
     * other value adds or updates it; for example address 3 with outputActive 0 deletes loco 3
     * from the list.
     */
    private void setDriveState(
        final String connectionId, final CommandStationNodeInterface node, final DriveState driveState) {
        LOGGER.info("Drive state was delivered: {}", driveState);

        if (driveState.getAddress() > 0) {
            if (driveState.getOutputActive() == 0) {
                removeLoco(connectionId, node, driveState.getAddress());
            }
            else {
                addOrUpdateLoco(connectionId, node, driveState);
            }
        }
    }

    /**
     * Same add-or-update pattern as the other handlers: the lock is held for the whole
     * check-then-act, so two reports for one address cannot both add it.
     */
    private void setReportedSpeed(
        final String connectionId, final CommandStationNodeInterface node, final AddressData addressData, int speed) {
        LOGGER.info("Reported speed was delivered, addressData: {}, speed: {}", addressData, speed);
        synchronized (this.locoListRegistry) {
            List<LocoListModel> locoList = getLocoList(connectionId, node);

            int locoAddress = addressData.getAddress();
            LocoListModel loco = new LocoListModel(locoAddress);

            // contains and the later find both use LocoListModel.equals against a fresh model
            // built from the address alone.
            if (!locoList.contains(loco)) {
                LOGGER.info("Add loco to loco list: {}, speed: {}", loco, speed);

                loco.setReportedSpeed(speed);

                // getLocoList above has made sure the node's container exists, so get(node)
                // returns it here.
                final PropertyChangeListener locoChangeListener =
                    this.locoListRegistry.get(node).getLocoChangeListener();
                loco.addPropertyChangeListener(locoChangeListener);

                locoList.add(loco);

                fireLocoChanged(connectionId, node, LocoListAction.ADD, LocoListActionSource.RAILCOM, loco);
            }
            else {
                LOGGER.info("Loco is already in loco list: {}", loco);
                // update the loco
                LocoListModel existing = IterableUtils.find(locoList, model -> model.equals(loco));
                // Only the reported speed changes on an existing loco; an UPDATE action is still
                // fired with that model.
                existing.setReportedSpeed(speed);

                fireLocoChanged(connectionId, node, LocoListAction.UPDATE, LocoListActionSource.RAILCOM, existing);
            }
        }
    }

    /**
     * Adds or updates a loco from a command station drive acknowledge, storing only the
     * acknowledge value and firing with the DRIVEACKNOWLEDGE source.
     */
    private void setDriveAckn(
        final String connectionId, final CommandStationNodeInterface node, int locoAddress,
        final DriveAcknowledge driveAcknowledge) {
        LOGGER.info(
            "DriveAcknowledge was delivered, locoAddress: {}, driveAcknowledge: {}", locoAddress, driveAcknowledge);
        synchronized (this.locoListRegistry) {
            List<LocoListModel> locoList = getLocoList(connectionId, node);

            LocoListModel loco = new LocoListModel(locoAddress);

            if (!locoList.contains(loco)) {
                LOGGER.info("Add loco to loco list: {}, driveAcknowledge: {}", loco, driveAcknowledge);

                loco.setDriveAcknowledge(driveAcknowledge);

                final PropertyChangeListener locoChangeListener =
                    this.locoListRegistry.get(node).getLocoChangeListener();
                loco.addPropertyChangeListener(locoChangeListener);

                locoList.add(loco);

                fireLocoChanged(connectionId, node, LocoListAction.ADD, LocoListActionSource.DRIVEACKNOWLEDGE, loco);
            }
            else {
                LOGGER.info("Loco is already in loco list: {}", loco);
                // update the loco
                LocoListModel existing = IterableUtils.find(locoList, model -> model.equals(loco));
                existing.setDriveAcknowledge(driveAcknowledge);

                fireLocoChanged(connectionId, node, LocoListAction.UPDATE, LocoListActionSource.DRIVEACKNOWLEDGE,
                    existing);
            }
        }
    }

    /**
     * Handles drive state update events from the generic subscription. Both the ADD and the UPDATE
     * actions carry the DRIVEACKNOWLEDGE source.
     */
    private void addOrUpdateLoco(
        final String connectionId, final CommandStationNodeInterface node,
        final DriveStateUpdateEvent driveStateUpdateEvent) {
        synchronized (this.locoListRegistry) {
            List<LocoListModel> locoList = getLocoList(connectionId, node);

            int locoAddress = driveStateUpdateEvent.getDecoderAddress();
            LocoListModel loco = new LocoListModel(locoAddress);

            // A new loco takes the event's values but keeps its default acknowledge state; only an
            // existing loco is marked ACKNOWLEDGED below.
            if (!locoList.contains(loco)) {
                LOGGER.info("Add loco to loco list: {}, driveStateUpdateEvent: {}", loco, driveStateUpdateEvent);

                toLocoModel(driveStateUpdateEvent, loco);

                final PropertyChangeListener locoChangeListener =
                    this.locoListRegistry.get(node).getLocoChangeListener();
                loco.addPropertyChangeListener(locoChangeListener);

                locoList.add(loco);

                fireLocoChanged(connectionId, node, LocoListAction.ADD, LocoListActionSource.DRIVEACKNOWLEDGE, loco);
            }
            else {
                // update the loco
                LocoListModel existing = IterableUtils.find(locoList, model -> model.equals(loco));
                LOGGER.info("Loco is already in loco list: {}", existing);

                // Fields the event leaves null keep their old values on the existing model (see
                // toLocoModel).
                toLocoModel(driveStateUpdateEvent, existing);
                existing.setDriveAcknowledge(DriveAcknowledge.ACKNOWLEDGED);

                fireLocoChanged(connectionId, node, LocoListAction.UPDATE, LocoListActionSource.DRIVEACKNOWLEDGE,
                    existing);
            }
        }
    }

    /**
     * Handles drive states from the node's messages; every field of the model is overwritten, and
     * the action uses the UNKNOWN source.
     */
    private void addOrUpdateLoco(
        final String connectionId, final CommandStationNodeInterface node, final DriveState driveState) {
        synchronized (this.locoListRegistry) {
            List<LocoListModel> locoList = getLocoList(connectionId, node);

            int locoAddress = driveState.getAddress();
            LocoListModel loco = new LocoListModel(locoAddress);

            if (!locoList.contains(loco)) {
                LOGGER.info("Add loco to loco list: {}, driveState: {}", loco, driveState);

                toLocoModel(driveState, loco);

                final PropertyChangeListener locoChangeListener =
                    this.locoListRegistry.get(node).getLocoChangeListener();
                loco.addPropertyChangeListener(locoChangeListener);

                locoList.add(loco);

                fireLocoChanged(connectionId, node, LocoListAction.ADD, LocoListActionSource.UNKNOWN, loco);
            }
            else {
                LOGGER.info("Loco is already in loco list: {}", loco);
                // update the loco
                LocoListModel existing = IterableUtils.find(locoList, model -> model.equals(loco));

                toLocoModel(driveState, existing);

                fireLocoChanged(connectionId, node, LocoListAction.UPDATE, LocoListActionSource.UNKNOWN, existing);
            }
        }
    }

    /**
     * Removes the loco from the in-memory list only; deleteLoco also removes it from the file. An
     * unknown address does nothing and fires no action.
     */
    @Override
    public void removeLoco(
        final String connectionId, final CommandStationNodeInterface node, int locoAddress) {
        synchronized (this.locoListRegistry) {
            List<LocoListModel> locoList = getLocoList(connectionId, node);

            LOGGER.info("Remove loco from loco list: {}", locoAddress);

            // indexOf uses equals with an address-only model, as the lookups elsewhere do.
            int index = locoList.indexOf(new LocoListModel(locoAddress));

            if (index > -1) {
                LocoListModel loco = locoList.remove(index);

                final PropertyChangeListener locoChangeListener =
                    this.locoListRegistry.get(node).getLocoChangeListener();
                // Detaching the shared listener keeps name changes on a removed model from
                // triggering further saves.
                loco.removePropertyChangeListener(locoChangeListener);

                LOGGER.info("Removed loco: {}", loco);

                fireLocoChanged(connectionId, node, LocoListAction.DELETE, LocoListActionSource.UNKNOWN, loco);
            }
        }
    }

    /**
     * Clears every node's list, publishes one CLEAR action per node with a null model, and
     * disposes each node's adapter and generic subscription. Afterwards the next getLocoList
     * creates new containers and the next load reads the file again.
     */
    @Override
    public void removeAllLocos() {
        LOGGER.info("Remove all locos.");
        synchronized (this.locoListRegistry) {

            for (Entry<CommandStationNodeInterface, LocoListContainer> entry : this.locoListRegistry.entrySet()) {
                List<LocoListModel> locoList = entry.getValue().getLocoListModels();

                final String connectionId = entry.getValue().getConnectionId();
                final CommandStationNodeInterface node = entry.getKey();
                LOGGER.info("Remove all loco from loco list for node", node);
                for (LocoListModel loco : locoList) {

                    final PropertyChangeListener locoChangeListener =
                        this.locoListRegistry.get(node).getLocoChangeListener();
                    loco.removePropertyChangeListener(locoChangeListener);

                    LOGGER.info("Removed loco: {}", loco);
                }
                // The CLEAR action is fired before the list is emptied and the resources are
                // disposed.
                fireLocoChanged(connectionId, node, LocoListAction.CLEAR, LocoListActionSource.UNKNOWN, null);

                // dispose the messageAdapter and the subscription to the generic events
                entry.getValue().getMessageAdapter().dispose();
                entry.getValue().getDispGenericEvents().dispose();

                locoList.clear();
            }

            LOGGER.info("Clear the loco registry.");
            // clear the registry
            this.locoListRegistry.clear();
            // Reset inside the registry lock, together with the registry clear.
            this.initalLoadPassed.set(false);
        }
    }

    /**
     * Unlike removeLoco, also removes the loco from the user devices file. A failed save is only
     * logged; the loco stays removed from memory.
     */
    public void deleteLoco(final String connectionId, final CommandStationNodeInterface node, int locoAddress) {
        LOGGER.info("Delete the loco with address: {}", locoAddress);

        removeLoco(connectionId, node, locoAddress);

        // save the list of locos
        try {
            // The list no longer holds the deleted loco, so toUserDevicesList only adds or renames
            // the remaining entries.
            List<LocoListModel> locoListModels = getLocoList(connectionId, node);
            LOGGER.info("Save the user devices list after the loco was deleted.");
            UserDevicesList userDevicesList = toUserDevicesList(node, locoListModels);
            // The deleted loco is no longer in the list, so its entry is removed here.
            userDevicesList.getUserDevices().getUserDevice().removeIf(
                dev -> dev.getAddress().intValue() == locoAddress && dev.getDeviceType() == getDecoderType(node));
            saveUserDevicesList(userDevicesList);
        }
        catch (Exception ex) {
            LOGGER.warn("Save user devices list after the loco was deleted failed.", ex);
        }
    }

    /**
     * Builds the action and pushes it to the subject on the calling thread; callers mostly hold
     * the registry lock at that point, but subscribers run later on the computation scheduler.
     */
    private void fireLocoChanged(
        final String connectionId, final CommandStationNodeInterface node, final LocoListAction locoAction,
        final LocoListActionSource locoListActionSource, final LocoListModel locoModel) {
        LOGGER.debug("The loco model has been changed: {}", locoModel);

        LocoListChangeAction locoChangeAction =
            new LocoListChangeAction(connectionId, node, locoAction, locoListActionSource, locoModel);

        LOGGER.info("Publish the locoList action to the observers: {}", locoChangeAction);
        try {
            // An exception thrown here is logged and not passed on, so a failing publish never
            // interrupts a list change.
            this.subjectLocoListActions.onNext(locoChangeAction);
        }
        catch (Exception ex) {
            LOGGER.warn("Send the locoList action failed: {}", locoChangeAction, ex);
        }
    }

    /**
     * Returns the Disposable that the caller must dispose to stop getting actions.
     */
    @Override
    public Disposable subscribeLocoListActions(
        Consumer<LocoListChangeAction> onNext, Consumer<Throwable> onError) {
        LOGGER.info("Subscribe to subjectLocoListActions.");
        // observeOn(Schedulers.computation()) runs onNext and onError on a computation thread, so
        // subscribers never run inside the registry lock, and their order follows the emission
        // order.
        return this.subjectLocoListActions.subscribeOn(Schedulers.single()).observeOn(Schedulers.computation())
            .subscribe(onNext, onError);
    }

    /**
     * Partial update: null speed, direction and functions keep the model's current values, while
     * speed steps are always copied, even when null.
     */
    private void toLocoModel(
        final DriveStateUpdateEvent driveStateUpdateEvent, final LocoListModel loco) {

        LOGGER.info("Update the locoListModel with driveStateUpdateEvent: {}, loco: {}", driveStateUpdateEvent, loco);
        if (driveStateUpdateEvent.getSpeed() != null) {
            // Keeps the low seven bits; for example a raw speed of 200 (0xC8) gives 200 & 0x7F =
            // 72.
            int calnevanSpeed = driveStateUpdateEvent.getSpeed() & 0x7f;
            loco.setSpeed(calnevanSpeed);
        }
        // Every direction other than FORWARD becomes BACKWARD.
        if (driveStateUpdateEvent.getDirection() != null) {
            loco.setDirection(
                driveStateUpdateEvent.getDirection() == DirectionEnum.FORWARD ? DirectionStatus.FORWARD
                    : DirectionStatus.BACKWARD);
        }
        loco.setSpeedSteps(driveStateUpdateEvent.getSpeedSteps());

        if (driveStateUpdateEvent.getFunctions() != null) {
            LOGGER.info("Updated functions: {}", driveStateUpdateEvent.getFunctions());
            loco.setFunctions(driveStateUpdateEvent.getFunctions());
        }
    }

    /**
     * Full update from a drive state: every field is overwritten, with no null checks.
     */
    private void toLocoModel(final DriveState driveState, final LocoListModel loco) {
        // Same seven-bit mask as above, so 133 (0x85) gives a speed of 5.
        loco.setSpeed(driveState.getSpeed() & 0x7f);
        loco.setDirection(
            driveState.getDirection() == DirectionEnum.FORWARD ? DirectionStatus.FORWARD
                : DirectionStatus.BACKWARD);
        // Speed steps come from the drive state's address format, not from a speed steps field.
        loco.setSpeedSteps(SpeedSteps.fromCalnevanFormat(driveState.getAddressFormat()));
        loco.setFunctions(ConversionUtils.convertFunctions(driveState.getFunctions()));
        // Any outputActive above zero counts as active.
        loco.setOutputActive(driveState.getOutputActive() > 0);
    }

    /**
     * Adds one entry from the user devices file; an address already in the list is updated in
     * place, and either way an action with the UNKNOWN source is fired.
     */
    private void addLoco(final String connectionId, CommandStationNodeInterface node, UserDeviceType locoDevice) {
        synchronized (this.locoListRegistry) {
            List<LocoListModel> locoList = getLocoList(connectionId, node);

            int locoAddress = locoDevice.getAddress();
            LocoListModel loco = new LocoListModel(locoAddress);

            if (!locoList.contains(loco)) {
                LOGGER.info("Add loco to loco list: {}, locoDevice: {}", loco, locoDevice);

                toLocoListModel(locoDevice, loco);

                final PropertyChangeListener locoChangeListener =
                    this.locoListRegistry.get(node).getLocoChangeListener();
                loco.addPropertyChangeListener(locoChangeListener);

                locoList.add(loco);

                fireLocoChanged(connectionId, node, LocoListAction.ADD, LocoListActionSource.UNKNOWN, loco);
            }
            else {
                LOGGER.info("Loco is already in loco list: {}", loco);
                // update the loco
                LocoListModel existing = IterableUtils.find(locoList, model -> model.equals(loco));

                toLocoListModel(locoDevice, existing);

                fireLocoChanged(connectionId, node, LocoListAction.UPDATE, LocoListActionSource.UNKNOWN, existing);
            }
        }
    }

    /**
     * Copies file values into the model without touching drive values such as speed or direction.
     */
    private void toLocoListModel(final UserDeviceType locoDevice, final LocoListModel loco) {
        // A missing decoder, or speed steps of 0 or below, leaves the model's speed steps as they
        // are.
        if (locoDevice.getDecoder() != null && locoDevice.getDecoder().getSpeedsteps() > 0) {
            loco.setSpeedSteps(SpeedSteps.valueOf(locoDevice.getDecoder().getSpeedsteps()));
        }
        // The name is set unconditionally, so a device without a name gives the model a null name.
        loco.setLocoName(locoDevice.getName());
    }

    /**
     * Creates the node's container on first access; compute keeps this check-and-create under the
     * map lock, so two callers cannot create two containers for one node. The returned list is the
     * live one that every other method changes.
     */
    @Override
    public List<LocoListModel> getLocoList(final String connectionId, final CommandStationNodeInterface node) {
        List<LocoListModel> locoList =
            this.locoListRegistry.compute(node, (k, v) -> (v != null) ? v
                : createLocoListContainer(connectionId, node)).getLocoListModels();

        return locoList;
    }

    /**
     * Reads the user devices file at most once until removeAllLocos runs, then returns the node's
     * list.
     */
    @Override
    public List<LocoListModel> loadLocoList(final String connectionId, final CommandStationNodeInterface node) {
        LOGGER.info("Load the locolist, node: {}", node);

        return getLocoListInternal(connectionId, node);
    }

    /**
     * Unlike the other lookups, this compares getAddress directly instead of equals. The model
     * returned is the list's own instance, so renaming it triggers a save.
     */
    @Override
    public LocoListModel getOrCreateLoco(
        final String connectionId, final CommandStationNodeInterface node, int locoAddress) {
        LOGGER.info("Get or create the locolist model, node: {}", node, locoAddress);
        LocoListModel loco;
        synchronized (this.locoListRegistry) {
            List<LocoListModel> locoList = getLocoList(connectionId, node);

            // orElseGet calls createLoco only when no model matches, still inside the lock, so the
            // same address cannot be added twice concurrently.
            loco =
                locoList.stream().filter(llm -> llm.getAddress() == locoAddress).findFirst()
                    .orElseGet(() -> createLoco(connectionId, node, locoList, locoAddress));
        }

        return loco;
    }

    /**
     * Precondition: the caller has already called getLocoList for this node, so the container
     * exists and get(node) below is not null.
     */
    private LocoListModel createLoco(
        final String connectionId, final CommandStationNodeInterface node, final List<LocoListModel> locoList,
        int locoAddress) {
        LocoListModel loco = new LocoListModel(locoAddress);

        final PropertyChangeListener locoChangeListener = this.locoListRegistry.get(node).getLocoChangeListener();
        loco.addPropertyChangeListener(locoChangeListener);

        locoList.add(loco);

        fireLocoChanged(connectionId, node, LocoListAction.ADD, LocoListActionSource.UNKNOWN, loco);

        return loco;
    }

    /**
     * RF basis nodes list the CAR entries of the user devices file, all other nodes the LOCO entries.
     */
    private static DecoderTypeType getDecoderType(final CommandStationNodeInterface node) {
        return node != null && ProductUtils.isRFBasisNode(node.getNode().getUniqueId()) ? DecoderTypeType.CAR
            : DecoderTypeType.LOCO;
    }

    /**
     * Adds a device entry for each loco that has none yet and renames the existing ones; entries
     * are never removed here, so deleteLoco removes them itself.
     */
    private UserDevicesList toUserDevicesList(final CommandStationNodeInterface node, List<LocoListModel> locoList) {

        // Without a loaded file, an empty list is created and kept, so later saves extend this
        // same document. A loaded file without a devices container gets an empty one.
        if (this.userDevicesList == null) {
            LOGGER.info("Create the initial userDevicesList to store the data.");
            // create the devices container
            this.userDevicesList = UserDevicesListFactory.prepareEmptyList(new Date());
        }
        else if (this.userDevicesList.getUserDevices() == null) {
            this.userDevicesList.withUserDevices(new UserDevicesType());
        }
        // Entries are matched by address and by this type, so a LOCO and a CAR with the same
        // address stay separate entries.
        final DecoderTypeType decoderType = getDecoderType(node);

        List<UserDeviceType> userDeviceList = this.userDevicesList.getUserDevices().getUserDevice();

        // Each pass searches the whole device list, including entries added during earlier passes
        // of this loop.
        for (LocoListModel loco : locoList) {
            // lookup by address, among the entries of the node's device type
            UserDeviceType userDevice =
                userDeviceList
                    .stream()
                    .filter(dev -> (dev.getAddress().intValue() == loco.getAddress() && dev.getDeviceType() == decoderType))
                    .findFirst().orElse(null);

            // New entries get a random UUID as id and a decoder named Unknown.
            if (userDevice == null) {
                UUID uuid = java.util.UUID.randomUUID();
                String randomUUIDString = uuid.toString();

                String locoName = loco.getLocoName();
                if (StringUtils.isBlank(locoName)) {
                    // Blank or null names fall back to "Lok " and the address, for example "Lok 3"
                    // for address 3.
                    locoName = "Lok " + loco.getAddress();
                }
                // create a new UserDeviceType and add it to the list
                userDevice =
                    new UserDeviceType().withAddress(loco.getAddress())
                        .withId(randomUUIDString).withName(locoName)
                        .withDeviceType(decoderType);

                // The model's speed steps become the decoder's numeric speed steps value through
                // SpeedSteps.valueOf.
                int speedSteps = SpeedSteps.valueOf(loco.getSpeedSteps());
                userDevice.withDecoder(new DecoderType().withName("Unknown").withSpeedsteps(speedSteps));

                LOGGER.info("Created new userDevice entry: {}", userDevice);
                this.userDevicesList.getUserDevices().withUserDevice(userDevice);
            }
            else {
                // update the name
                String locoName = loco.getLocoName();
                if (StringUtils.isBlank(locoName)) {
                    locoName = "Lok " + loco.getAddress();
                }
                // Only the name of an existing entry is updated; its decoder and speed steps are
                // left unchanged.
                userDevice.setName(locoName);
            }
        }
        // Returns the shared field itself, so callers that change it (as deleteLoco does) change
        // the cached document too.
        return this.userDevicesList;
    }

    /**
     * Writes to the default file location from the settings service; protected, so a subclass can
     * override it.
     */
    protected void saveUserDevicesList(UserDevicesList userDevicesList) {
        LOGGER.info("Save the userDevicesList.");
        UserDevicesListFactory.saveUserDevicesList(
            userDevicesList, this.settingsService.prepareDefaultUserDevicesListFile());
    }

    /**
     * Forwards to queryCommandStationValue, where a null node and failures are only logged.
     */
    @Override
    public void queryCommandStationList(
        final String connectionId, final CommandStationNodeInterface node, CsQueryTypeEnum csQueryType,
        Integer locoAddress) {
        queryCommandStationValue(connectionId, node, csQueryType, locoAddress);
    }

    /**
     * @param csQueryType the type of the query
     * @param locoAddress the loco address
     */
    private void queryCommandStationValue(
        final String connectionId, final CommandStationNodeInterface node, CsQueryTypeEnum csQueryType,
        Integer locoAddress) {
        LOGGER.info("Query the loco list from command station, csQueryType: {}, locoAddress: {}", csQueryType,
            locoAddress);
        // With a null node nothing is sent; an exception from the command station service is
        // logged, not thrown.
        if (node != null) {
            try {
                this.commandStationService.queryCommandStationValue(connectionId, node, csQueryType, locoAddress);
            }
            catch (Exception ex) {
                LOGGER.warn("Query the loco list from command station failed.", ex);
            }
        }
        else {
            LOGGER.warn("No command station node available.");
        }
    }

    /**
     * Holds what createLocoListContainer built for one node, so the list, its shared listener, the
     * adapter and the subscription can be looked up and disposed together.
     */
    private static class LocoListContainer {
        private final String connectionId;

        private final PropertyChangeListener locoChangeListener;

        private final List<LocoListModel> locoListModels;

        private final MessageAdapter messageAdapter;

        private final Disposable dispGenericEvents;

        public LocoListContainer(
            final String connectionId, final PropertyChangeListener locoChangeListener,
            final List<LocoListModel> locoListModels, final MessageAdapter messageAdapter,
            final Disposable dispGenericEvents) {
            this.connectionId = connectionId;
            this.locoChangeListener = locoChangeListener;
            this.locoListModels = locoListModels;
            this.messageAdapter = messageAdapter;
            this.dispGenericEvents = dispGenericEvents;
        }

        public String getConnectionId() {
            return this.connectionId;
        }

        public PropertyChangeListener getLocoChangeListener() {
            return this.locoChangeListener;
        }

        public List<LocoListModel> getLocoListModels() {
            return this.locoListModels;
        }

        public MessageAdapter getMessageAdapter() {
            return this.messageAdapter;
        }

        public Disposable getDispGenericEvents() {
            return this.dispGenericEvents;
        }
    }

}
