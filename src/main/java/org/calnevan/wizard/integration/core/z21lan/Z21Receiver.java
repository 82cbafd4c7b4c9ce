/*
 * Runs a UDP server that speaks the Z21 LAN protocol to network clients and links it to the
 * command station integration. start() binds the datagram socket and hands this Runnable to
 * socketWorker, whose run() then puts a receive loop on acceptWorker. Every datagram goes through
 * handlePacket, which registers the sender in clientMap, splits the datagram into datasets and
 * lets the request factory call back into requestHandler. The handle overloads dispatch by header
 * or X-packet key: they answer from local state or forward drive, function, accessory and power
 * commands to z21Integration. State published from outside (command station, booster, loco list
 * changes) is pushed to clients chosen by their broadcast flags and by clientToLocoMap. The
 * receive thread and callers of the public methods share clientMap, clientToLocoMap,
 * locoAddressMap and locoList, and each collection is guarded by synchronizing on itself.
 */
package org.calnevan.wizard.integration.core.z21lan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.SpeedStepsEnum;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.ConversionUtils;
import org.calnevan.jbidibc.z21lan.ClientInfo;
import org.calnevan.jbidibc.z21lan.InvalidCheckSumException;
import org.calnevan.jbidibc.z21lan.Z21RequestHandler;
import org.calnevan.jbidibc.z21lan.enums.ActivationType;
import org.calnevan.jbidibc.z21lan.enums.LocoDirection;
import org.calnevan.jbidibc.z21lan.enums.SetTurnoutState;
import org.calnevan.jbidibc.z21lan.enums.SwitchType;
import org.calnevan.jbidibc.z21lan.enums.TurnoutState;
import org.calnevan.jbidibc.z21lan.message.AbstractZ21LanMessage;
import org.calnevan.jbidibc.z21lan.message.Z21LanBroadcastFlags;
import org.calnevan.jbidibc.z21lan.message.Z21LanCode;
import org.calnevan.jbidibc.z21lan.message.Z21LanGetLocoMode;
import org.calnevan.jbidibc.z21lan.message.Z21LanHwInfo;
import org.calnevan.jbidibc.z21lan.message.Z21LanLocoMode;
import org.calnevan.jbidibc.z21lan.message.Z21LanLogOff;
import org.calnevan.jbidibc.z21lan.message.Z21LanMessage;
import org.calnevan.jbidibc.z21lan.message.Z21LanRailcomDataChanged;
import org.calnevan.jbidibc.z21lan.message.Z21LanRailcomGetData;
import org.calnevan.jbidibc.z21lan.message.Z21LanSerialNumber;
import org.calnevan.jbidibc.z21lan.message.Z21LanSetBroadcastFlags;
import org.calnevan.jbidibc.z21lan.message.Z21LanSetLocoMode;
import org.calnevan.jbidibc.z21lan.message.Z21LanXBcStopped;
import org.calnevan.jbidibc.z21lan.message.Z21LanXBcTrackPowerOff;
import org.calnevan.jbidibc.z21lan.message.Z21LanXBcTrackPowerOn;
import org.calnevan.jbidibc.z21lan.message.Z21LanXCvNack;
import org.calnevan.jbidibc.z21lan.message.Z21LanXCvPomReadByte;
import org.calnevan.jbidibc.z21lan.message.Z21LanXCvResult;
import org.calnevan.jbidibc.z21lan.message.Z21LanXFirmwareVersion;
import org.calnevan.jbidibc.z21lan.message.Z21LanXGetLocoInfo;
import org.calnevan.jbidibc.z21lan.message.Z21LanXGetTurnoutInfo;
import org.calnevan.jbidibc.z21lan.message.Z21LanXLocoInfo;
import org.calnevan.jbidibc.z21lan.message.Z21LanXPacket;
import org.calnevan.jbidibc.z21lan.message.Z21LanXSetLocoDrive;
import org.calnevan.jbidibc.z21lan.message.Z21LanXSetLocoFunction;
import org.calnevan.jbidibc.z21lan.message.Z21LanXSetTurnout;
import org.calnevan.jbidibc.z21lan.message.Z21LanXStatusChanged;
import org.calnevan.jbidibc.z21lan.message.Z21LanXTurnoutInfo;
import org.calnevan.jbidibc.z21lan.message.Z21RequestFactory;
import org.calnevan.jbidibc.z21lan.message.Z21ResponseFactory;
import org.calnevan.jbidibc.z21lan.utils.Z21Utils;
import org.calnevan.wizard.api.notification.LocoListChangeAction;
import org.calnevan.wizard.api.notification.LocoListChangeAction.LocoListActionSource;
import org.calnevan.wizard.common.model.settings.IntegrationSettingsInterface;
import org.calnevan.wizard.integration.core.LocoListService;
import org.calnevan.wizard.model.loco.LocoModel;
import org.calnevan.wizard.model.locolist.LocoArrayListModel;
import org.calnevan.wizard.model.locolist.LocoListModel;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves all clients over a single datagram socket and answers each request with a
 * datagram sent back to the sender's address and port.
 */
public class Z21Receiver implements SocketReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(Z21Receiver.class);

    /**
     * A separate logger named Z21 records the raw traffic in both directions, with << for received
     * and >> for sent data, so message logging can be configured apart from LOGGER.
     */
    protected static final Logger MSG_Z21_LOGGER = LoggerFactory.getLogger("Z21");

    /**
     * The five values from here on are only ever read. Configuration B responses report them, and
     * a configuration B write request is logged but does not change them.
     */
    private int resetPacketsInitial = 25;

    private int resetPacketsContinue = 6;

    private int programmingPackets = 7;

    private int mainTrackVolatage = 12000;

    private int programmingTrackVolatage = 12000;

    /**
     * Local copy of the loco list. setLocoList replaces it, processLocoListChangeAction edits it,
     * and getLocoModel searches it when an address is not yet in locoAddressMap. All access
     * synchronizes on this object.
     */
    private LocoArrayListModel locoList;

    /**
     * Keeps the receive loop alive. stop() clears it before closing the socket, so the
     * SocketException that the close raises in receive() is logged as a normal shutdown and not as
     * an error.
     */
    private AtomicBoolean runEnabled = new AtomicBoolean();

    /**
     * Copied from the settings in start(). When set, the handlers leave one request type and its
     * status reply out of the Z21 message log.
     */
    private boolean preventLogGetStatusMessage;

    /**
     * Opened by start() and set to null by stop(). The receive loop reads from it, and
     * publishResponse sends every reply through it.
     */
    private DatagramSocket datagramSocket;

    /**
     * Runs this object's run() once, and run() returns right after submitting the receive loop to
     * acceptWorker. Both workers are final and are shut down in stop(), so an instance cannot be
     * started again after it was stopped.
     */
    private final ScheduledExecutorService socketWorker =
        Executors.newScheduledThreadPool(1);

    private final ScheduledExecutorService acceptWorker =
        Executors.newScheduledThreadPool(1);

    /**
     * Known clients in order of first contact. The wrapper makes single calls atomic, but
     * iteration and the find-or-add in handlePacket still need a synchronized block on the set,
     * and every compound access here uses one.
     */
    private final Set<ClientInfo> clientMap = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * The map maps a client information object to a loco model instance. This instance is used when the loco
     * information is changed externally.
     */
    private final Map<ClientInfo, LocoModel> clientToLocoMap = new LinkedHashMap<>();

    /**
     * Cache of LocoModel instances by loco address, filled lazily by getLocoModel and kept in step
     * with loco list changes. Replacing an entry would leave clientToLocoMap holding a different
     * instance, so ADD and UPDATE keep an existing one.
     */
    private final Map<Integer, LocoModel> locoAddressMap = new LinkedHashMap<>();

    private Z21RequestFactory z21RequestFactory;

    private Z21ResponseFactory z21ResponseFactory;

    /**
     * One turnout state shared by all turnout addresses. It holds the state of the last
     * set-turnout command and stays PENDING until the first one arrives.
     */
    private TurnoutState turnoutState = TurnoutState.PENDING;

    private Z21RequestHandler requestHandler;

    private final IntegrationSettingsInterface integrationSettings;

    private final Z21Integration z21Integration;

    /**
     * csState and boosterState change only through publishCommandStationState and
     * publishBoosterState. They feed the central state bits of every status reply, and both start
     * as OFF.
     */
    private CommandStationStatus csState = CommandStationStatus.OFF;

    private BoosterStatus boosterState = BoosterStatus.OFF;

    private final Z21ReceiverStatusModel z21ReceiverStatusModel;

    private final LocoListService locoListService;

    private final Z21Utils z21Utils;

    /**
     * Handle of the receive loop task, kept so stop() can cancel it.
     */
    private Future<?> acceptFuture;

    /**
     * Only wires the dependencies and builds the handler; no socket is opened until start().
     */
    public Z21Receiver(final IntegrationSettingsInterface integrationSettings,
        final Z21Integration z21Integration,
        final Z21ReceiverStatusModel z21ReceiverStatusModel,
        final LocoListService locoListService) {
        LOGGER.info("Instantiate the Z21Receiver.");

        this.integrationSettings = integrationSettings;
        this.z21Integration = z21Integration;

        this.z21ReceiverStatusModel = z21ReceiverStatusModel;
        this.locoListService = locoListService;

        this.locoList = new LocoArrayListModel(new ArrayList<>());

        this.z21Utils = new Z21Utils();

        this.z21RequestFactory = new Z21RequestFactory();
        this.z21ResponseFactory = new Z21ResponseFactory();

        // Callback given to z21RequestFactory.create for every parsed dataset. Each overload logs
        // the request and delegates to the matching private handle method. It catches any
        // exception so that one bad request cannot end the receive loop.
        this.requestHandler = new Z21RequestHandler() {

            @Override
            public void handle(final AbstractZ21LanMessage lanMessage, final ClientInfo clientInfo) {

                MSG_Z21_LOGGER.info("<< {} : {}", lanMessage,
                    lanMessage != null ? ByteUtils.bytesToHex(lanMessage.getData()) : "<not available>");

                try {
                    Z21Receiver.this.handle(lanMessage, clientInfo);
                }
                catch (Exception ex) {
                    LOGGER.warn("Handle lanMessage failed: {}", lanMessage, ex);
                }
            }

            @Override
            public void handle(final Z21LanXPacket xPacket, final ClientInfo clientInfo) {
                // verifyChecksum runs outside the try below, so anything it throws is not caught
                // by this handler and reaches whoever invoked the callback.
                if (clientInfo.isVerifyCheckSum()) {
                    xPacket.verifyChecksum();
                }

                // skip logging the get status request if configured
                if (!preventLogGetStatusMessage || xPacket == null
                    || xPacket.getKey() != 8484) {
                    // Logged unless suppression is on and the key is 8484, the same key that the
                    // private handle answers with a status reply.
                    MSG_Z21_LOGGER.info("<< {} : {}", xPacket, ByteUtils.bytesToHex(xPacket.getData()));
                }

                try {
                    Z21Receiver.this.handle(xPacket, clientInfo);
                }
                catch (Exception ex) {
                    LOGGER.warn("Handle xPacket failed: {}", xPacket, ex);
                }
            }

            @Override
            public void handle(final Z21LanLogOff logOff, final ClientInfo clientInfo) {

                MSG_Z21_LOGGER.info("<< {}", logOff);

                try {
                    Z21Receiver.this.handle(logOff, clientInfo);
                }
                catch (Exception ex) {
                    LOGGER.warn("Handle logOff failed: {}", logOff, ex);
                }
            }
        };
    }

    /**
     * Reads the port, the optional bind address and the log setting, opens the datagram socket and
     * schedules run(). A failure to open the socket is rethrown unchecked and leaves the receiver
     * not running.
     */
    @Override
    public void start() {

        final int portNumber = integrationSettings.getListenPortZ21();
        final String bindAddress = integrationSettings.getBindAddressZ21();
        preventLogGetStatusMessage = integrationSettings.isPreventLogGetStatusMessage();

        LOGGER.info(
            "Open port, portNumber: {}, bindAddress: {}, preventLogGetStatusMessage: {}",
            portNumber, bindAddress, preventLogGetStatusMessage);

        // Create the datagram socket on the bind address if one exists
        try {
            // A null bind address listens on all local interfaces. Otherwise the name is resolved
            // first, which may throw UnknownHostException, an IOException that the catch below
            // handles.
            if (bindAddress != null) {

                final InetAddress bindAddressZ21 = InetAddress.getByName(bindAddress);

                datagramSocket = new DatagramSocket(portNumber, bindAddressZ21);
                // Broadcast is enabled on both branches, so the socket may also send to broadcast
                // addresses.
                datagramSocket.setBroadcast(true);

                LOGGER.info(
                    "Created TCP server socket for bind address: {},  port number: {}", bindAddressZ21,
                    portNumber);
            }
            else {
                datagramSocket = new DatagramSocket(portNumber);
                datagramSocket.setBroadcast(true);

                LOGGER.info("Created TCP server socket on port number: {}", portNumber);
            }

        }
        catch (IOException ex) {
            LOGGER.warn("Create the server socket failed.", ex);
            throw new RuntimeException("Create the server socket failed, reason: " + ex.getMessage());
        }
        LOGGER.info("Start the socket listener.");

        // run() executes on socketWorker, not on the calling thread.
        socketWorker.execute(this);
    }

    @Override
    public void run() {

        LOGGER.info("Start the TCP socket.");

        // Must be set before the loop is submitted; otherwise the loop would see false and end at
        // once.
        runEnabled.set(true);

        acceptFuture = acceptWorker.submit(new Runnable() {
            @Override
            public void run() {

                // 512 bytes is the largest datagram read. The socket truncates longer datagrams
                // and the rest is lost.
                byte[] buf = new byte[512];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);

                // Execute loop until we receive an close event or at least one exception
                while (runEnabled.get()) {
                    try {
                        // receive() shrinks the packet length to the size of the last datagram, so
                        // it is reset each round. Without this, one short datagram would cap the
                        // size of every later one.
                        packet.setLength(buf.length);
                        datagramSocket.receive(packet);

                        if (packet.getLength() <= 0) {
                            LOGGER.warn("Invalid packet length received: {}", packet.getLength());
                            MSG_Z21_LOGGER.warn("<< Invalid packet length received: {}", packet.getLength());
                            continue;
                        }

                        // Only the received bytes are copied, so handlePacket sees exactly this
                        // datagram and never stale bytes left in buf by an earlier, longer one.
                        handlePacket(
                            Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                                packet.getOffset() + packet.getLength()),
                            packet.getAddress(), packet.getPort());
                    }
                    catch (SocketException ex) {
                        // Closing the socket in stop() raises SocketException here, and with
                        // runEnabled already false this is the normal way the loop ends. Any other
                        // exception also ends the loop by clearing runEnabled.
                        if (!runEnabled.get()) {
                            LOGGER.info("The server socket was closed: {}", ex.getMessage());
                        }
                        else {
                            LOGGER.error("Start listen on server socket failed.", ex);

                            runEnabled.set(false);
                        }
                    }
                    catch (IOException ex) {
                        LOGGER.error("Start listen on server socket failed.", ex);

                        runEnabled.set(false);
                    }
                    catch (Exception ex) {
                        LOGGER.error("Start listen on server socket failed.", ex);

                        runEnabled.set(false);
                    }
                }

                LOGGER.info("The server socket acceptor has finished.");
            }
        });

        LOGGER.info("Start server port has passed.");

        // The status is reported as connected once the loop is submitted, even though the loop
        // itself may not have started yet.
        z21ReceiverStatusModel.setReceiverStatus(StatusModel.ReceiverStatus.connected);
    }

    /**
     * Shuts down in a fixed order: the flag goes off, the socket is closed to unblock receive(),
     * the loop task is cancelled, and both workers are shut down with a wait of up to two seconds
     * each. Each step logs its own failure and the next step still runs.
     */
    @Override
    public void stop() {

        LOGGER.info("Stop the TCP packet receiver, datagramSocket: {}", datagramSocket);

        runEnabled.set(false);

        if (datagramSocket != null) {
            LOGGER.info("Close the datagramSocket.");
            try {
                datagramSocket.close();
            }
            catch (Exception ex) {
                LOGGER.warn("Close datagramSocket failed.", ex);
            }

            if (acceptFuture != null) {
                try {
                    // cancel(true) interrupts the loop's thread if it is still running; receive()
                    // has already returned because the socket was closed above.
                    acceptFuture.cancel(true);
                }
                catch (Exception ex) {
                    LOGGER.warn("Cancel acceptFuture failed.", ex);
                }
                acceptFuture = null;
            }

            try {
                LOGGER.info("Shutdown acceptWorker.");
                // acceptWorker is shut down only when a socket existed, while socketWorker below
                // is always shut down.
                acceptWorker.shutdown();
                acceptWorker.awaitTermination(2000, TimeUnit.MILLISECONDS);
                LOGGER.info("Shutdown acceptWorker passed.");
            }
            catch (Exception ex) {
                LOGGER.warn("Wait for shutdown of acceptWorker failed.", ex);
            }

            datagramSocket = null;
        }

        try {
            LOGGER.info("Shutdown socketWorker.");
            socketWorker.shutdown();
            socketWorker.awaitTermination(2000, TimeUnit.MILLISECONDS);
            LOGGER.info("Shutdown socketWorker passed.");
        }
        catch (Exception ex) {
            LOGGER.warn("Wait for shutdown of socketWorker failed.", ex);
        }

        z21ReceiverStatusModel.setReceiverStatus(StatusModel.ReceiverStatus.disconnected);

    }

    /**
     * Cleanup the client map when a socket was closed.
     * <p>
     * {@inheritDoc}
     *
     * @see org.calnevan.wizard.integration.core.z21lan.SocketReceiver#signalSocketClosed(java.net.Socket)
     */
    @Override
    public void signalSocketClosed(final Socket socket) {

        // cleanup the map
        try {

            // A key is built from the socket, and removal only takes effect if it equals the
            // ClientInfo stored for that peer. The two maps are locked one after the other, never
            // nested.
            final ClientInfo remove = ClientInfo.create(socket);

            synchronized (this.clientMap) {
                LOGGER.info("Remove socket from clientMap: {}", socket);

                this.clientMap.remove(remove);

                z21ReceiverStatusModel.setConnectedClientsCount(clientMap.size());
            }

            synchronized (this.clientToLocoMap) {
                this.clientToLocoMap.remove(remove);
            }
        }
        catch (Exception ex) {
            LOGGER.warn("Cleanup client map failed.", ex);
        }
    }

    /**
     * Handles one datagram, or the remainder of one. It registers the sender, reads the dataset
     * length from the first two bytes, passes that dataset to the request factory and recurses on
     * any bytes that follow.
     */
    private void handlePacket(final byte[] packet, final InetAddress remoteAddress, final int remotePort) {

        ClientInfo clientInfo = ClientInfo.create(remoteAddress, remotePort);
        ClientInfo registered = null;
        // From here on the stored instance is used instead of the new one, so broadcast flags set
        // by an earlier request stay with the client; an unknown client is added and the client
        // count updated. Registration and lastSeen happen even if the data below turns out to be
        // malformed.
        synchronized (clientMap) {

            // find the registered client or register the new client
            registered = this.clientMap.stream()
                .filter(ci -> ci.equals(clientInfo))
                .findFirst()
                .orElseGet(() -> {
                    clientMap.add(clientInfo);

                    z21ReceiverStatusModel.setConnectedClientsCount(clientMap.size());

                    return clientInfo;
                });
            registered.setLastSeen(System.currentTimeMillis());
        }

        if (packet.length < 2) {
            LOGGER.warn("Packet too short to contain the length field: {}", ByteUtils.bytesToHex(packet));
            MSG_Z21_LOGGER.warn("<< Invalid packet length received: {}", packet.length);
            return;
        }

        // The length is little-endian and counts the whole dataset, including these two bytes. For
        // example, 0x14 0x00 gives 20, and 0x14 0x01 gives 20 + 256 = 276.
        final int len = (packet[0] & 0xFF) + ((packet[1] & 0xFF) << 8);
        // A length greater than the bytes received drops the whole rest of the datagram.
        if (len > packet.length) {
            LOGGER.warn("Length in packet exceeds received data, len: {}, received: {}", len, packet.length);
            MSG_Z21_LOGGER.warn("<< Invalid packet length received: {}, received: {}", len, packet.length);
            return;
        }
        if (len > 0 && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Data packet received, packet: {}", ByteUtils.bytesToHex(packet, len));
        }

        final byte[] message = ByteUtils.subArray(packet, 0, len);
        // Suppression applies only to a 7-byte dataset whose first byte is 7 and whose third byte
        // is 0x40, and only when preventLogGetStatusMessage is set. All other datasets are logged.
        if (!preventLogGetStatusMessage || message.length != 7 || message[0] != 7 || message[2] != 0x40) {
            MSG_Z21_LOGGER.info("<<<< {}:{} << {}", remoteAddress, remotePort, ByteUtils.bytesToHex(message));
        }
        try {
            // The factory parses the dataset and calls back into requestHandler on this thread. It
            // is passed the registered ClientInfo, so handlers change the stored client.
            z21RequestFactory.create(message, requestHandler, registered);
        }
        catch (InvalidCheckSumException ex) {
            LOGGER.warn("The message content is not vaild: {}", ByteUtils.bytesToHex(message), ex);

            // A checksum failure is answered with an unknown-command reply, and processing
            // continues with the next dataset.
            publishResponse(z21ResponseFactory.createXUnknownCommand(), clientInfo, true);
        }

        // a datagram can hold several datasets back to back
        if (len > 0 && len < packet.length) {
            // The len > 0 check prevents endless recursion on a zero length field. Example: a
            // 15-byte datagram whose first dataset has length 8 handles bytes 0 to 7, then
            // recurses with the remaining 7 bytes; a single leftover byte ends at the too-short
            // check.
            handlePacket(Arrays.copyOfRange(packet, len, packet.length), remoteAddress, remotePort);
        }
    }

    /**
     * Forgets the client on its logoff request, and no reply is sent. A later datagram from the
     * same address and port registers it again as a new entry.
     */
    private void handle(final Z21LanLogOff logOff, final ClientInfo clientInfo) {

        LOGGER.info("Handle the logOff request: {}", logOff);

        LOGGER.info(">> Received LogOff command.");

        synchronized (this.clientMap) {
            this.clientMap.remove(clientInfo);

            z21ReceiverStatusModel.setConnectedClientsCount(clientMap.size());
        }

        synchronized (this.clientToLocoMap) {
            this.clientToLocoMap.remove(clientInfo);
        }
    }

    /**
     * Returns a new set of the clients whose broadcast flags contain every bit of broadcastFlag.
     * For example, with broadcastFlag 0x01 a client with flags 0x05 matches and one with 0x04 does
     * not. Because it is a copy, callers can send to it and add clients without holding the
     * clientMap lock.
     */
    private Set<ClientInfo> getSubscribers(int broadcastFlag) {

        LOGGER.info("Get subscribers for broadcastFlag: {}", ByteUtils.intToHex(broadcastFlag));

        Set<ClientInfo> subscribers = new HashSet<>();

        synchronized (this.clientMap) {
            Iterator<ClientInfo> clientIt = clientMap.iterator();
            while (clientIt.hasNext()) {
                ClientInfo clientInfo = clientIt.next();

                LOGGER.debug("Current clientInfo: {}", clientInfo);

                int bcFlags = clientInfo.getBroadcastFlags();
                if ((bcFlags & broadcastFlag) == broadcastFlag) {
                    LOGGER.info("Found client with requested broadcast flag set: {}", clientInfo);

                    subscribers.add(clientInfo);
                }
            }
        }
        return subscribers;
    }

    /**
     * Dispatches an X-bus packet by its key, and keys without a case get an unknown-command reply.
     * The casts rely on the factory having created the subtype that belongs to each key.
     */
    private void handle(final Z21LanXPacket xPacket, final ClientInfo clientInfo) {

        switch (xPacket.getKey()) {
            case 8484:

                // Central state bits: 0x02 when the booster is off, 0x01 when the command station
                // is off. Example: booster off and command station running gives 0x02; both off
                // gives 0x03.
                int centralState = BoosterStatus.isOffState(boosterState) ? 0x02 : 0x00;
                centralState |= CommandStationStatus.isOffState(csState) ? 0x01 : 0x00;

                Z21LanXStatusChanged statusChanged = z21ResponseFactory.createXStatusChanged(centralState);
                // This reply follows the same log suppression setting as the request.
                publishResponse(statusChanged, clientInfo, !preventLogGetStatusMessage);

                break;
            case 8576:
                LOGGER.info("TrackPowerOff requested.");

                processTrackPowerOff(clientInfo);
                break;
            case 8577:
                LOGGER.info("TrackPowerOn requested.");

                processTrackPowerOn(clientInfo);
                break;
            case 21248:
                final Z21LanXSetTurnout setTurnout = (Z21LanXSetTurnout) xPacket;

                processSetTurnout(setTurnout, clientInfo);

                break;
            case 17152:
                final Z21LanXGetTurnoutInfo getTurnoutInfo = (Z21LanXGetTurnoutInfo) xPacket;
                processGetTurnoutInfo(getTurnoutInfo, clientInfo);

                break;
            case 61856:
                // Replies with a fixed firmware version value; nothing is forwarded.
                final Z21LanXFirmwareVersion firmwareVersion = z21ResponseFactory.createFirmwareVersion(0x0130);
                publishResponse(firmwareVersion, clientInfo, true);

                break;
            case 32768:
                LOGGER.info("STOP requested.");

                processCommandStationStop(clientInfo);

                break;
            case 58352:
                final Z21LanXGetLocoInfo getLocoInfo = (Z21LanXGetLocoInfo) xPacket;

                processGetLocoInfo(getLocoInfo, clientInfo);
                break;
            case 58384:
                final Z21LanXSetLocoDrive setLocoDrive = (Z21LanXSetLocoDrive) xPacket;

                processSetLocoDrive(setLocoDrive, clientInfo);
                break;
            case 58928:
                final Z21LanXCvPomReadByte cvPomReadByte = (Z21LanXCvPomReadByte) xPacket;

                processCvPomReadByte(cvPomReadByte, clientInfo);
                break;
            case 58368:
                final Z21LanXSetLocoFunction setLocoFunction = (Z21LanXSetLocoFunction) xPacket;

                processSetLocoFunction(setLocoFunction, clientInfo);
                break;
            default:
                LOGGER.warn("Unhandled xPacket: {}, data: {}", xPacket, ByteUtils.bytesToHex(xPacket.getData()));

                publishResponse(z21ResponseFactory.createXUnknownCommand(), clientInfo, true);
                break;
        }
    }

    /**
     * Handles non-X datasets by header. Most cases build a reply that is sent back to the
     * requester at the end. Cases that leave response null, such as setting broadcast flags or
     * loco mode, send nothing.
     */
    private void handle(final AbstractZ21LanMessage z21LanMessage, final ClientInfo clientInfo) {

        LOGGER.info("Handle the z21LanMessage request: {}", z21LanMessage);

        final int header = z21LanMessage.getHeader();

        Z21LanMessage response = null;
        switch (header) {
            case 16:
                LOGGER.info("## Get the serial number is requested.");
                final int serialNumber = 0x2E722;
                response = new Z21LanSerialNumber(serialNumber);

                LOGGER.info(">> Send the serial number: {}", ByteUtils.bytesToHex(response.toByteArray()));
                break;
            case 24:
                LOGGER.info("## Get the code is requested.");
                response = new Z21LanCode(0x00);

                LOGGER.info(">> Send the code: {}", ByteUtils.bytesToHex(response.getData()));
                break;
            case 26:

                LOGGER.info("## Get the hardware info is requested.");
                final int hwType = 0x0201;
                final int firmwareVersion = 0x0142;
                response = new Z21LanHwInfo(hwType, firmwareVersion);

                LOGGER.info(">> Send the hardware info: {}", ByteUtils.bytesToHex(response.toByteArray()));
                break;
            case 133:
                LOGGER.info("## Get the system state is requested.");
                response = prepareSystemStateData();
                break;
            case 80:
                LOGGER.info("## Set the broadcast flags is requested.");
                int broadcastFlags = ((Z21LanSetBroadcastFlags) z21LanMessage).getBroadcastFlags();

                LOGGER.info("Requested broadcastFlags: {}, clientInfo: {}", ByteUtils.int32ToHex(broadcastFlags),
                    clientInfo);
                // The flags are stored on the registered ClientInfo, and they decide what
                // getSubscribers and publishRailcomDataChanged send to this client later. The bit
                // checks below only log, and no reply is sent.
                clientInfo.setBroadcastFlags(broadcastFlags);

                if ((broadcastFlags & 0x01) == 0x01) {
                    LOGGER.info("Drive and Switch broadcasts requested.");
                }
                if ((broadcastFlags & 0x02) == 0x02) {
                    LOGGER.info("RMBus broadcasts requested.");
                }
                if ((broadcastFlags & 0x04) == 0x04) {
                    LOGGER.info("Railcom broadcasts requested.");
                }
                if ((broadcastFlags & 0x08) == 0x08) {
                    LOGGER.info("System broadcasts requested.");
                }
                if ((broadcastFlags & 0x10000) == 0x10000) {
                    LOGGER.info("Drive and Switch EXT broadcasts requested.");
                }
                if ((broadcastFlags & 0x40000) == 0x40000) {
                    LOGGER.info("Railcom broadcasts EXT requested.");
                }

                break;
            case 81:
                LOGGER.info("## Get the broadcast flags is requested.");

                // Returns what the client last set, so a client that never set flags gets whatever
                // a new ClientInfo starts with.
                broadcastFlags = clientInfo.getBroadcastFlags();

                response = new Z21LanBroadcastFlags(broadcastFlags);

                LOGGER.info(">> Send the broadcast flags: {}", ByteUtils.bytesToHex(response.toByteArray()));
                break;

            case 96:
                LOGGER.info("## Get the locoMode is requested.");

                int locoAddress = ((Z21LanGetLocoMode) z21LanMessage).getLocoAddress();

                // The loco mode is always reported as 0x00 for any address. Case 97 below only
                // logs the requested mode without storing it.
                response = new Z21LanLocoMode(locoAddress, 0x00);

                LOGGER.info(">> Send the locoMode: {}", ByteUtils.bytesToHex(response.toByteArray()));
                break;

            case 97:

                locoAddress = ((Z21LanSetLocoMode) z21LanMessage).getLocoAddress();
                int locoMode = ((Z21LanSetLocoMode) z21LanMessage).getLocoMode();

                LOGGER.info("## Set the locoMode is requested, locoAddress: {}, locoMode: {}", locoAddress, locoMode);

                break;

            // Read and write requests for both configuration blocks are answered the same way,
            // with the current values after any write has been applied.
            case 22:
                LOGGER.info("## ConfigurationData B read is requested.");
                response = prepareConfigurationDataB(z21LanMessage);
                break;
            case 23:
                LOGGER.info("## ConfigurationData B write is requested.");
                response = prepareConfigurationDataB(z21LanMessage);
                break;

            case 18:
                LOGGER.info("## ConfigurationData A read is requested.");
                response = prepareConfigurationDataA(z21LanMessage);
                break;
            case 19:
                LOGGER.info("## ConfigurationData A write is requested.");
                response = prepareConfigurationDataA(z21LanMessage);
                break;

            // The reply goes only to the requester here, while publishRailcomDataChanged pushes
            // the same kind of message to railcom subscribers.
            case 137:
                final int railcomLocoAddress = ((Z21LanRailcomGetData) z21LanMessage).getLocoAddress();

                LOGGER.info("## Get the railcom data is requested, railcomLocoAddress: {}", railcomLocoAddress);

                response = prepareRailcomData(railcomLocoAddress);
                break;

            // The request is only logged, and no reply is sent.
            case 164:
                LOGGER.info("## Get the loconet detector status is requested but not processed.");

                break;
            default:
                break;
        }

        if (response != null) {
            publishResponse(response, clientInfo, true);
        }
    }

    /**
     * Sends one message to the client's address and port through the shared socket. A null message
     * is ignored and send errors are logged, never thrown, so a broadcast loop continues with the
     * remaining clients.
     */
    private void publishResponse(final Z21LanMessage message, final ClientInfo clientInfo, boolean logMessage) {

        if (message != null) {
            // send response
            InetAddress remoteAddress = clientInfo.getRemoteAddress();
            int remotePort = clientInfo.getRemotePort();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Send reponse packet, address: {}, port: {}, data: {}", remoteAddress, remotePort,
                    ByteUtils.bytesToHex(message.toByteArray()));
            }

            if (logMessage) {
                MSG_Z21_LOGGER.info(">> {}:{} >> {} {}", clientInfo.getRemoteAddress(), clientInfo.getRemotePort(),
                    message, ByteUtils.bytesToHex(message.toByteArray()));
            }

            try {
                final byte[] respData = message.toByteArray();
                final DatagramPacket response =
                    new DatagramPacket(respData, respData.length, remoteAddress, remotePort);
                datagramSocket.send(response);

                // allow some time to send the data
                Thread.sleep(1L);
            }
            catch (Exception ex) {
                LOGGER.warn("Send reponse packet failed.", ex);
            }
        }
    }

    /**
     * Stores the new state and pushes a system state message to every client with flag 0x01.
     * csState must be assigned before broadcastSystemStateData runs, because that method reads it.
     */
    @Override
    public void publishCommandStationState(final CommandStationStatus csState) {

        LOGGER.info("Publish csState: {}", csState);
        this.csState = csState;

        broadcastSystemStateData();
    }

    /**
     * Same as publishCommandStationState, but for the booster bit of the central state.
     */
    @Override
    public void publishBoosterState(final BoosterStatus boosterState) {

        LOGGER.info("Publish boosterState: {}", boosterState);
        this.boosterState = boosterState;

        broadcastSystemStateData();
    }

    /**
     * Builds one system state message and sends the same instance to each drive-and-switch
     * subscriber; with no subscribers, nothing is sent.
     */
    private void broadcastSystemStateData() {

        Z21LanMessage respData = null;
        try {
            respData = prepareSystemStateData();

            // get all subscribers
            Set<ClientInfo> subscribers = getSubscribers(0x01);
            LOGGER.info("Subscribers for DRIVE_AND_SWITCH messages: {}", subscribers);

            for (ClientInfo ci : subscribers) {
                publishResponse(respData, ci, true);
            }
        }
        catch (Exception ex) {
            LOGGER.warn("Send data failed: {}", ByteUtils.bytesToHex(respData.toByteArray()), ex);
        }

    }

    /**
     * Only the central state bits follow the stored booster and command station status. The
     * current, voltage, temperature and remaining fields are fixed values in this method.
     */
    private Z21LanMessage prepareSystemStateData() {

        int centralState = BoosterStatus.isOffState(boosterState) ? 0x02 : 0x00;
        centralState |= CommandStationStatus.isOffState(csState) ? 0x01 : 0x00;

        LOGGER.info("Current boosterState: {}, csState: {}, centralState: {}", boosterState, csState, centralState);

        int mainCurrent = 100;
        int progCurrent = 200;
        int filteredMainCurrent = 0;
        int temperature = 10;
        int supplyVoltage = 13500;
        int vccVoltage = 12000;
        int extendedCentralState = 0x00;
        int internalState = 25;

        return z21ResponseFactory.createSystemStateDataChanged(mainCurrent, progCurrent, filteredMainCurrent,
            temperature, supplyVoltage, vccVoltage, centralState, extendedCentralState, internalState);
    }

    /**
     * Applies a write (header 19) before building the reply, so the response to a write echoes the
     * new values. The write reads bytes 0, 2, 3 and 7 of the data, and any nonzero byte 0 turns
     * railcom on.
     */
    private Z21LanMessage prepareConfigurationDataA(final AbstractZ21LanMessage z21LanMessage) {

        if (z21LanMessage.getHeader() == 19) {
            LOGGER.info("Write configA: {}", ByteUtils.bytesToHex(z21LanMessage.getData()));

            railcom = z21LanMessage.getData()[0] != 0;
            powerButtonConfig = z21LanMessage.getData()[2];
            cvReadMode = z21LanMessage.getData()[3];
            turnoutAddressRCN213 = z21LanMessage.getData()[7];
        }

        return z21ResponseFactory.createConfigurationDataA(railcom,
            powerButtonConfig, cvReadMode, turnoutAddressRCN213);
    }

    /**
     * Configuration A state, seeded with these defaults and overwritten only by a configuration A
     * write. It lives as long as this receiver and is shared by all clients.
     */
    private boolean railcom = true;

    private int powerButtonConfig = 0x01;

    private int cvReadMode = 0x03;

    private int turnoutAddressRCN213 = 4;

    /**
     * The write branch only logs, so configuration B always reports the same values.
     */
    private Z21LanMessage prepareConfigurationDataB(final AbstractZ21LanMessage z21LanMessage) {

        if (z21LanMessage.getHeader() == 23) {
            LOGGER.info("Write configB: {}", ByteUtils.bytesToHex(z21LanMessage.getData()));
        }

        return z21ResponseFactory.createConfigurationDataB(resetPacketsInitial,
            resetPacketsContinue, programmingPackets, mainTrackVolatage, programmingTrackVolatage);
    }

    /**
     * Replaces the whole local loco list under its lock. locoAddressMap is left as it is, so
     * cached LocoModel instances survive the replacement.
     */
    public void setLocoList(final List<LocoListModel> locoList) {

        synchronized (this.locoList) {
            this.locoList.clear();
            this.locoList.addAll(locoList);
        }
    }

    /**
     * Applies one loco list change to locoList and locoAddressMap, then may notify clients. A
     * DRIVEACKNOWLEDGE update sends full loco info and a RAILCOM update sends railcom data; other
     * changes update local state only.
     */
    @Override
    public void processLocoListChangeAction(final LocoListChangeAction ca) {
        LOGGER.info("Process loco list change action: {}", ca);

        LocoListModel llm = ca.getLocoListModel();

        List<String> changedAttributes = new ArrayList<>();
        AtomicBoolean driveAcknSignalled = new AtomicBoolean();

        int locoAddress = llm != null ? llm.getAddress() : 0;

        LocoModel locoModel = null;
        switch (ca.getLocoAction()) {
            // CLEAR calls cleanup on every cached model before emptying the map. locoModel stays
            // null, so no client is notified.
            case CLEAR:
                synchronized (locoList) {
                    locoList.clear();
                }
                synchronized (locoAddressMap) {
                    LOGGER.info("Cleanup locoModels before clear the locoAddressMap: {}", locoAddressMap);
                    Iterator<LocoModel> locoModels = locoAddressMap.values().iterator();
                    while (locoModels.hasNext()) {
                        LocoModel current = locoModels.next();
                        current.cleanup();
                    }
                    locoAddressMap.clear();
                }
                break;
            case ADD:
                synchronized (locoList) {
                    locoList.add(llm);
                }
                synchronized (locoAddressMap) {
                    LocoModel existing = locoAddressMap.get(locoAddress);

                    // An existing cached model is kept as is, so clients in clientToLocoMap keep
                    // pointing at the same instance. A new one is built from the list entry only
                    // for an unknown address.
                    locoModel = toLocoModel(llm, existing);
                    LOGGER.info("Add new locoModel: {}", locoModel);
                    locoAddressMap.put(locoAddress, locoModel);
                }
                break;
            case DELETE:
                synchronized (locoList) {
                    locoList.remove(llm);
                }
                synchronized (locoAddressMap) {
                    // DELETE removes the entry by address and cleans up the removed model. The
                    // fresh model built here is only logged, and with no acknowledgement or
                    // changed attribute nothing is published.
                    locoModel = toLocoModel(llm);

                    LOGGER.info("Remove locoModel: {}", locoModel);
                    LocoModel removedLocoModel = locoAddressMap.remove(locoAddress);
                    if (removedLocoModel != null) {
                        removedLocoModel.cleanup();
                    }
                }
                break;
            case UPDATE:
                synchronized (locoList) {
                    locoList.update(ca.getLocoListModel());
                }
                synchronized (locoAddressMap) {
                    LocoModel existing = locoAddressMap.get(locoAddress);

                    locoModel = toLocoModel(llm, existing);
                    LOGGER.info("Update locoModel: {}", locoModel);
                    locoAddressMap.put(locoAddress, locoModel);
                }

                // The source decides the notification below: DRIVEACKNOWLEDGE marks a drive
                // confirmation, and RAILCOM marks the reported speed as changed. Updates from
                // other sources notify no one.
                if (LocoListActionSource.DRIVEACKNOWLEDGE == ca.getLocoListActionSource()) {
                    driveAcknSignalled.set(true);
                }
                else if (LocoListActionSource.RAILCOM == ca.getLocoListActionSource()) {
                    changedAttributes.add("reportedSpeed");
                }

                break;
        }

        if (locoModel != null) {

            if (driveAcknSignalled.get()) {
                // publish loco info to subsribers
                publishLocoInfo(locoModel);
            }
            else if (!changedAttributes.isEmpty()) {
                // A RAILCOM update always sends options 0x01 with the reported speed, or speed 0
                // when none is present. Example: a reported speed of 35 gives options 1 and speed
                // 35.
                int options = 0x01;
                int speed = 0;
                int qos = 0;
                if (locoModel.getReportedSpeed() != null) {
                    speed = locoModel.getReportedSpeed().intValue();
                }

                final Z21LanRailcomDataChanged dataChanged =
                    z21ResponseFactory.createRailcomDataChanged(locoModel.getAddress(), 0, 0, options, speed, qos);
                publishRailcomDataChanged(locoModel, dataChanged, true);
            }

        }
    }

    /**
     * Sends the message once per client. A client with the railcom EXT flag 0x40000 is matched
     * first, so a client that also has 0x04 does not get a second copy. The sends happen while
     * holding the clientMap lock, and each pauses at least a millisecond in publishResponse.
     */
    private void publishRailcomDataChanged(
        final LocoModel locoModel, final Z21LanMessage message, boolean logMessage) {
        LOGGER.info("Publish railcom data for locoModel: {}", locoModel);

        // publish to clients with the railcom or railcom ext broadcast flag set
        synchronized (clientMap) {
            Iterator<ClientInfo> clientIt = clientMap.iterator();
            while (clientIt.hasNext()) {
                ClientInfo clientInfo = clientIt.next();

                LOGGER.info("Current clientInfo: {}", clientInfo);

                int bcFlags = clientInfo.getBroadcastFlags();
                if ((bcFlags & 0x40000) == 0x40000) {
                    LOGGER.info("Found client with bc railcom ext set: {}", clientInfo);

                    publishResponse(message, clientInfo, logMessage);
                }
                else if ((bcFlags & 0x04) == 0x04) {
                    LOGGER.info("Found client with bc railcom set: {}", clientInfo);

                    publishResponse(message, clientInfo, logMessage);
                }
            }
        }

    }

    /**
     * Answers a railcom data request from the cache only. An address not yet in locoAddressMap is
     * not looked up in locoList and gets a message with all values zero.
     */
    private Z21LanMessage prepareRailcomData(int railcomLocoAddress) {

        LOGGER.info("Prepare railcom data for railcomLocoAddress: {}", railcomLocoAddress);

        LocoModel locoModel;
        synchronized (locoAddressMap) {
            locoModel = locoAddressMap.get(railcomLocoAddress);
        }
        Z21LanMessage response = null;
        if (locoModel != null) {
            // provide data from internal model
            int options = 0x01;
            int speed = locoModel.getSpeed() != null ? locoModel.getSpeed().intValue() : 0;
            int qos = 0;
            // A reported speed takes precedence over the target speed and switches options from
            // 0x01 to 0x02. Example: target speed 40 and reported speed 35 give options 2 and
            // speed 35; without a reported speed the result is options 1 and speed 40.
            if (locoModel.getReportedSpeed() != null) {
                options = 0x02;
                speed = locoModel.getReportedSpeed().intValue();
            }

            response = z21ResponseFactory.createRailcomDataChanged(locoModel.getAddress(), 0, 0, options, speed, qos);
        }
        else {
            LOGGER.warn("No railcom data available for railcomLocoAddress: {}", railcomLocoAddress);

            response = z21ResponseFactory.createRailcomDataChanged(railcomLocoAddress, 0, 0, 0, 0, 0);
        }
        return response;
    }

    /**
     * Always builds a new model and never consults the cache.
     */
    private static LocoModel toLocoModel(final LocoListModel llm) {

        return new LocoModel(llm);
    }

    /**
     * Returns originalModel unchanged when present and ignores llm, so cached instances are never
     * replaced.
     */
    private LocoModel toLocoModel(final LocoListModel llm, final LocoModel originalModel) {
        if (originalModel == null) {
            return new LocoModel(llm);
        }
        return originalModel;
    }

    /**
     * Returns the cached model for the address, creating and caching it on first use. locoList is
     * searched first, and an unknown address is registered through locoListService. Locks are
     * taken in the order locoAddressMap then locoList, and any new nested locking must keep that
     * order.
     */
    private LocoModel getLocoModel(int locoAddr) {

        LocoModel locoModel = null;
        synchronized (locoAddressMap) {

            locoModel = locoAddressMap.get(locoAddr);
            if (locoModel == null) {
                try {
                    synchronized (locoList) {
                        locoModel = locoList.findByAddress(locoAddr, llm -> toLocoModel(llm),
                            locoAddress -> registerLoco(locoAddress));
                    }

                    LOGGER.info("Add new locoModel: {}", locoModel);
                    locoAddressMap.put(locoAddr, locoModel);
                }
                catch (Exception ex) {
                    // On failure nothing is cached and null is returned, so the next request for
                    // this address tries again.
                    LOGGER.warn("Create new locoModel for address failed: {}", locoAddr, ex);
                }
            }
            else {
                LOGGER.info("Return exisiting locoModel: {}", locoModel);
            }
        }

        return locoModel;
    }

    /**
     * Get or create the loco in the loco list service and create a new locoModel.
     *
     * @param locoAddress
     *            the loco address
     * @return new loco model
     */
    private LocoModel registerLoco(int locoAddress) {

        final LocoListModel llm = locoListService.getOrCreateLoco(locoAddress);
        return new LocoModel(llm);
    }

    /**
     * Records the loco as the one this client follows, then replies with its current state taken
     * from the cached model.
     */
    private void processGetLocoInfo(final Z21LanXGetLocoInfo getLocoInfo, final ClientInfo clientInfo) {

        final int locoAddr = getLocoInfo.getAddress();
        LOGGER.info("Get loco info for address: {}", locoAddr);

        final LocoModel locoModel = getLocoModel(locoAddr);
        synchronized (clientToLocoMap) {
            clientToLocoMap.put(clientInfo, locoModel);
        }

        // Any direction other than FORWARD, including null, is reported as backwards.
        final LocoDirection locoDirection =
            (locoModel.getDirection() == DirectionStatus.FORWARD)
                ? LocoDirection.FORWARDS : LocoDirection.BACKWARDS;
        final SpeedSteps speedSteps = locoModel.getSpeedSteps();
        // Passing true selects the loco-info variant of the 128-step value, and a model without
        // speed steps is treated as 128 steps.
        final org.calnevan.jbidibc.z21lan.enums.SpeedSteps z21SpeedSteps = toZ21SpeedSteps(speedSteps, true);
        final int locoSpeed = locoModel.getSpeed() != null ? locoModel.getSpeed().intValue() : 0;
        // The model speed is converted to the Z21 speed value for the chosen step mode; a null
        // speed is sent as 0.
        final int z21Speed = z21Utils.toZ21Speed(locoSpeed, z21SpeedSteps);

        final Z21LanXLocoInfo locoInfo =
            z21ResponseFactory.createXLocoInfo(locoAddr, false, z21SpeedSteps, locoDirection, z21Speed,
                ConversionUtils.convertFunctions(locoModel.getFunctions()));
        publishResponse(locoInfo, clientInfo, true);
    }

    /**
     * Converts the requested speed and direction and forwards them to z21Integration without
     * changing the cached model. No reply is sent here; within this class, clients receive loco
     * info only through publishLocoInfo when a DRIVEACKNOWLEDGE update comes in.
     */
    private void processSetLocoDrive(final Z21LanXSetLocoDrive setLocoDrive, final ClientInfo clientInfo) {

        final int locoAddr = setLocoDrive.getAddress();
        final org.calnevan.jbidibc.z21lan.enums.SpeedSteps speedSteps = setLocoDrive.getSpeedSteps();
        // The Z21 speed value is translated for its step mode before forwarding; the toSpeed call
        // below feeds only the log line.
        final int speed = z21Utils.toCalnevanSpeed(setLocoDrive.getSpeed(), speedSteps);
        final LocoDirection locoDirection = setLocoDrive.getLocoDirection();
        LOGGER.info(
            "Send drive message, locoAddr: {}, z21 speed: {}, calnevan speed: {}, speedSteps: {}, locoDirection: {}",
            locoAddr, z21Utils.toSpeed(setLocoDrive.getSpeed(), speedSteps), speed, speedSteps, locoDirection);

        // Any step mode other than DCC14 and DCC28 becomes DCC128, and any direction other than
        // FORWARDS becomes BACKWARD.
        final SpeedSteps calnevanSpeedSteps = toCalnevanSpeedSteps(speedSteps);
        final DirectionStatus directionStatus =
            LocoDirection.FORWARDS == locoDirection ? DirectionStatus.FORWARD : DirectionStatus.BACKWARD;
        // Resolving the model here also registers unknown addresses. Recording it makes this
        // client receive later loco info for this loco.
        final LocoModel locoModel = getLocoModel(locoAddr);
        synchronized (clientToLocoMap) {
            clientToLocoMap.put(clientInfo, locoModel);
        }
        z21Integration.publishLocoDrive(locoAddr, calnevanSpeedSteps, directionStatus, speed);
    }

    /**
     * Sends the model's current state to drive-and-switch subscribers and to every client whose
     * followed loco has this address. Because subscribers is a set, a client that matches both
     * ways still gets one message.
     */
    private void publishLocoInfo(final LocoModel locoModel) {

        if (locoModel.getAddress() == null) {
            LOGGER.info("No address in locoModel. Skip publish loco info.");
            return;
        }

        int locoAddress = locoModel.getAddress();

        final org.calnevan.jbidibc.z21lan.enums.SpeedSteps z21SpeedSteps =
            toZ21SpeedSteps(locoModel.getSpeedSteps(), true);

        final LocoDirection locoDirection =
            (locoModel.getDirection() == DirectionStatus.FORWARD)
                ? LocoDirection.FORWARDS : LocoDirection.BACKWARDS;
        final int locoSpeed = locoModel.getSpeed() != null ? locoModel.getSpeed().intValue() : 0;
        final int z21Speed = z21Utils.toZ21Speed(locoSpeed, z21SpeedSteps);
        // dccSpeed is computed only for the log line below, and DCC128 is assumed when the model
        // has no speed steps.
        int dccSpeed =
            ConversionUtils.calnevanSpeedToDccSpeed(locoSpeed,
                (locoModel.getSpeedSteps() != null) ? locoModel.getSpeedSteps().getType() : SpeedStepsEnum.DCC128);

        LOGGER.info(
            "Prepared data for locoInfo, locoAddress: {}, speedSteps: {}, calnevan speed: {}, dcc speed: {}, z21 speed value: {}",
            locoAddress, z21SpeedSteps, locoSpeed, dccSpeed, z21Speed);

        final Z21LanXLocoInfo locoDriveInfo =
            z21ResponseFactory.createXLocoInfo(locoAddress, false, z21SpeedSteps, locoDirection, z21Speed,
                ConversionUtils.convertFunctions(locoModel.getFunctions()));

        // getSubscribers returns a fresh set, so adding followers below does not touch clientMap.
        Set<ClientInfo> subscribers = getSubscribers(0x01);

        // add all clients that have queried the locomotive
        synchronized (clientToLocoMap) {
            // clientToLocoMap holds one loco per client, the last one it queried, drove or
            // switched. A client that has moved on to another loco is therefore not added here.
            for (Entry<ClientInfo, LocoModel> entry : clientToLocoMap.entrySet()) {
                if (entry.getValue().getAddress() != null
                    && entry.getValue().getAddress().intValue() == locoAddress) {

                    subscribers.add(entry.getKey());
                }
            }
        }

        LOGGER.debug("Publish XLocoInfo to subscribers: {}", subscribers);
        for (ClientInfo ci : subscribers) {
            publishResponse(locoDriveInfo, ci, true);
        }
    }

    /**
     * Works out the new function state from the cached model and the switch type, then forwards it
     * with the model's speed steps and direction. The cached model is not changed here, and no
     * reply is sent.
     */
    private void processSetLocoFunction(final Z21LanXSetLocoFunction setLocoFunction, final ClientInfo clientInfo) {

        final int locoAddr = setLocoFunction.getAddress();
        final int functionIndex = setLocoFunction.getFunctionIndex();
        final SwitchType switchType = setLocoFunction.getSwitchType();

        LOGGER.info("set loco function, locoAddr: {}, functionIndex: {}, switchType: {}", locoAddr, functionIndex,
            switchType);

        // Indexes above 28 end the request without any reply or forwarding.
        if (functionIndex > 28) {
            LOGGER.warn("Function > F28 are not supported.");
            return;
        }
        boolean functionStatus = false;
        // The current state is read under the clientToLocoMap lock, in the same block that records
        // this client as following the loco.
        LocoModel locoModel = getLocoModel(locoAddr);
        synchronized (clientToLocoMap) {
            clientToLocoMap.put(clientInfo, locoModel);

            functionStatus = locoModel.getFunction(functionIndex);
        }

        // Example: TOGGLE with the function currently on forwards off. ON and OFF ignore the
        // current state.
        switch (switchType) {
            case OFF:
                functionStatus = false;
                break;
            case ON:
                functionStatus = true;
                break;
            case TOGGLE:
                functionStatus = !functionStatus;
                break;
            default:
                break;
        }

        LOGGER.debug("Set the function, index: {}, status: {}", functionIndex, functionStatus);
        z21Integration.publishLocoFunction(locoAddr, locoModel.getSpeedSteps(), locoModel.getDirection(),
            functionIndex, functionStatus);

    }

    /**
     * Replies with the shared turnoutState whatever the requested address, so it reports the state
     * of the last set turnout.
     */
    private void processGetTurnoutInfo(final Z21LanXGetTurnoutInfo getTurnoutInfo, final ClientInfo clientInfo) {

        int turnoutInfoAddr = getTurnoutInfo.getAddress();

        Z21LanXTurnoutInfo turnoutInfo =
            z21ResponseFactory.createXTurnoutInfo(turnoutInfoAddr, turnoutState);

        publishResponse(turnoutInfo, clientInfo, true);
    }

    /**
     * Updates the shared turnout state and forwards an accessory command on activation only. It
     * then reports the new state to the sender and to the drive-and-switch subscribers.
     */
    private void processSetTurnout(final Z21LanXSetTurnout setTurnout, final ClientInfo clientInfo) {

        int turnoutAddr = setTurnout.getAddress();

        SetTurnoutState setTurnoutState = setTurnout.getSetTurnoutState();
        // Every state other than P1 is treated as P0, and the aspect sent is 1 for P1 and 0 for
        // P0.
        if (SetTurnoutState.P1 == setTurnoutState) {
            turnoutState = TurnoutState.P1;
        }
        else {
            turnoutState = TurnoutState.P0;
        }

        int aspect = turnoutState == TurnoutState.P1 ? 1 : 0;

        // A deactivation still changes turnoutState and is still reported to clients; only the
        // forwarding is skipped.
        if (setTurnout.getActivation() == ActivationType.ACTIVATE) {
            z21Integration.publishDccAccessory(turnoutAddr, aspect);
        }
        else {
            LOGGER.info("Ignore DEACTIVATE command for turnoutAddr: {}", turnoutAddr);
        }

        Z21LanXTurnoutInfo setTurnoutInfo =
            z21ResponseFactory.createXTurnoutInfo(turnoutAddr, turnoutState);

        Set<ClientInfo> subscribers = getSubscribers(0x01);

        // also notify the sender
        subscribers.add(clientInfo);

        for (ClientInfo ci : subscribers) {
            publishResponse(setTurnoutInfo, ci, true);
        }
    }

    /**
     * Answers a POM read from a fixed table without contacting any decoder. Neither the loco
     * address nor cvNumber is checked against a known loco.
     */
    private void processCvPomReadByte(final Z21LanXCvPomReadByte cvPomReadByte, final ClientInfo clientInfo) {

        int locoAddress = cvPomReadByte.getLocoAddress();
        int cvNumber = cvPomReadByte.getCvNumber();

        LOGGER.warn("Read CV POM is only faked, locoAddress: {}, cvNumber: {}", locoAddress, cvNumber);

        // fixed fake values for some CVs
        boolean passed = true;
        int value = 0;
        // CV 6 yields a NACK, and any CV not listed returns 0 as a successful result.
        switch (cvNumber) {
            case 1:
                value = 3;
                break;
            case 2:
                value = 0;
                break;
            case 3:
                value = 3;
                break;
            case 4:
                value = 3;
                break;
            case 5:
                value = 92;
                break;
            case 6:
                passed = false;
                break;
            case 7:
                value = 50;
                break;
            case 8:
                value = 97;
                break;
            case 28:
                value = 3;
                break;
            case 29:
                value = 14;
                break;
            default:
                break;
        }

        if (passed) {
            Z21LanXCvResult response = new Z21LanXCvResult(cvNumber, value);

            publishResponse(response, clientInfo, true);
        }
        else {
            Z21LanXCvNack response = new Z21LanXCvNack();

            publishResponse(response, clientInfo, true);
        }

    }

    /**
     * Stop the command station.
     *
     * @param clientInfo
     *            the client information
     */
    private void processCommandStationStop(final ClientInfo clientInfo) {

        // The stopped reply goes only to the requester. csState is not changed here; it changes
        // only through publishCommandStationState.
        z21Integration.publishCommandStationState(CommandStationState.STOP);

        final Z21LanXBcStopped bcStopped = z21ResponseFactory.createXBcStopped();
        publishResponse(bcStopped, clientInfo, true);
    }

    /**
     * Forwards the power request and answers the requester at once. boosterState itself changes
     * only when publishBoosterState is called.
     */
    private void processTrackPowerOn(final ClientInfo clientInfo) {

        z21Integration.publishBoosterState(BoosterStatus.ON);

        final Z21LanXBcTrackPowerOn bcTrackPowerOn = z21ResponseFactory.createXBcTrackPowerOn();
        publishResponse(bcTrackPowerOn, clientInfo, true);
    }

    /**
     * Works like processTrackPowerOn, with OFF forwarded and the track-power-off reply sent.
     */
    private void processTrackPowerOff(final ClientInfo clientInfo) {

        z21Integration.publishBoosterState(BoosterStatus.OFF);

        final Z21LanXBcTrackPowerOff bcTrackPowerOff = z21ResponseFactory.createXBcTrackPowerOff();
        publishResponse(bcTrackPowerOff, clientInfo, true);
    }

    /**
     * Maps the Z21 step mode to the internal one: DCC14 and DCC28 map directly, and all other
     * values become DCC128.
     */
    private static SpeedSteps toCalnevanSpeedSteps(final org.calnevan.jbidibc.z21lan.enums.SpeedSteps speedSteps) {
        SpeedSteps calnevanSpeedSteps = SpeedSteps.DCC128;
        switch (speedSteps) {
            case DCC14:
                calnevanSpeedSteps = SpeedSteps.DCC14;
                break;
            case DCC28:
                calnevanSpeedSteps = SpeedSteps.DCC28;
                break;
            default:
                break;
        }
        return calnevanSpeedSteps;
    }

    /**
     * Maps the internal step mode back: DCC14 and DCC28 map directly. Everything else, including
     * null, becomes DCC128, or DCC128_LOCO_INFO when locoInfo is true.
     */
    private static org.calnevan.jbidibc.z21lan.enums.SpeedSteps toZ21SpeedSteps(final SpeedSteps calnevanSpeedSteps,
        boolean locoInfo) {
        org.calnevan.jbidibc.z21lan.enums.SpeedSteps speedSteps =
            locoInfo
                ? org.calnevan.jbidibc.z21lan.enums.SpeedSteps.DCC128_LOCO_INFO
                : org.calnevan.jbidibc.z21lan.enums.SpeedSteps.DCC128;
        switch (calnevanSpeedSteps != null ? calnevanSpeedSteps : SpeedSteps.DCC128) {
            case DCC14:
                speedSteps = org.calnevan.jbidibc.z21lan.enums.SpeedSteps.DCC14;
                break;
            case DCC28:
                speedSteps = org.calnevan.jbidibc.z21lan.enums.SpeedSteps.DCC28;
                break;
            default:
                break;
        }
        return speedSteps;
    }

}
