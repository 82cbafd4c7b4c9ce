/*
 * Answers a client's guest request on behalf of a local node by rebuilding the wrapped command
 * bytes into a framed message, parsing it with the supplied request factory and dispatching each
 * parsed command by its type number. Most handlers first acknowledge through a callback that
 * publishes a guest-response-sent message to the subscriber. They then build a reply from the
 * node's data with the response factory and publish it as a guest response notify to that one
 * subscription. Node-table and feature enumeration keep their cursor in the per-client node
 * container, so a GetAll must come before the matching GetNext calls. Commands that change state
 * (command station state, drive, accessory, user string) are handed to the node services with this
 * connection's id. A failure in one command is logged and does not stop the commands after it.
 */
package org.calnevan.wizard.localhost;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.StringData;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.IdentifyState;
import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.jbidibc.messages.message.AccessorySetMessage;
import org.calnevan.jbidibc.messages.message.CalnevanGuestMessage;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.CalnevanRequestFactory;
import org.calnevan.jbidibc.messages.message.CommandStationDriveMessage;
import org.calnevan.jbidibc.messages.message.CommandStationSetStateMessage;
import org.calnevan.jbidibc.messages.message.FeatureCountResponse;
import org.calnevan.jbidibc.messages.message.FeatureGetAllMessage;
import org.calnevan.jbidibc.messages.message.FeatureGetMessage;
import org.calnevan.jbidibc.messages.message.FeatureGetNextMessage;
import org.calnevan.jbidibc.messages.message.FeatureResponse;
import org.calnevan.jbidibc.messages.message.FeatureSetMessage;
import org.calnevan.jbidibc.messages.message.GuestRequestSendMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSentMessage;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.message.NodeTabGetAllMessage;
import org.calnevan.jbidibc.messages.message.NodeTabGetNextMessage;
import org.calnevan.jbidibc.messages.message.RequestFactory;
import org.calnevan.jbidibc.messages.message.StringGetMessage;
import org.calnevan.jbidibc.messages.message.StringResponse;
import org.calnevan.jbidibc.messages.message.StringSetMessage;
import org.calnevan.jbidibc.messages.message.SysIdentifyMessage;
import org.calnevan.jbidibc.messages.message.SysPingMessage;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.ConversionUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.api.utils.AccessoryListUtils;
import org.calnevan.wizard.localhost.exception.InvalidNodeClassException;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.calnevan.wizard.model.status.DirectionStatus;
import org.calnevan.wizard.model.status.SpeedSteps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the collaborators given to the constructor. Per-client enumeration state is not kept
 * here; it lives in the node container passed into each processMessages call, so one instance can
 * serve several guest clients.
 */
public class CalnevanResponseSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanResponseSupplier.class);

    /**
     * Named by a plain string rather than the class, so guest traffic can be switched on in the
     * logging setup under that name alone, apart from the class logger.
     */
    protected static final Logger MSG_TX_LOGGER = LoggerFactory.getLogger("TX");

    /**
     * Counterpart of the TX logger for commands received from a guest client; it is checked for
     * info level before any hex formatting is done.
     */
    protected static final Logger MSG_RX_LOGGER = LoggerFactory.getLogger("RX");

    /**
     * Only its connection id is read, and it is passed to the services whenever a command changes
     * the state of a node.
     */
    private final CalnevanConnection connection;

    /**
     * Used here only to build reply messages (magic, versions, node table, features, strings,
     * command station state); every reply it creates is addressed with the target node's address
     * and the guest request's sequence number.
     */
    private final CalnevanRequestFactory responseFactory;

    /**
     * Consulted only by the node-table GetAll handler to find the sub-nodes of a host node.
     */
    private final NodeProvider nodeProvider;

    /**
     * Receives command station state changes and drive (speed and function) requests.
     */
    private final CommandStationService commandStationService;

    /**
     * Receives accessory aspect changes for nodes that have a switching node.
     */
    private final SwitchingNodeService switchingNodeService;

    /**
     * Receives the new user string when a guest sets string 1 of namespace 0.
     */
    private final NodeService nodeService;

    /**
     * The calnevan response supplier processes the incoming messages and creates the appropriate response that is then
     * sent to the originating node.
     * 
     * @param connection
     *            the local connection
     * @param nodeProvider
     *            the provider that contains the active nodes
     * @param responseFactory
     *            the response factory
     * @param nodeService
     *            the node service
     * @param commandStationService
     *            the command station service
     * @param switchingNodeService
     *            the switching node service
     */
    public CalnevanResponseSupplier(final CalnevanConnection connection, final NodeProvider nodeProvider,
        final CalnevanRequestFactory responseFactory, final NodeService nodeService,
        final CommandStationService commandStationService, final SwitchingNodeService switchingNodeService) {
        // The references are stored as given and not checked; a null collaborator only shows up as
        // an exception inside the command that uses it, where it is caught and logged.
        this.connection = connection;
        this.nodeProvider = nodeProvider;
        this.responseFactory = responseFactory;
        this.nodeService = nodeService;
        this.commandStationService = commandStationService;
        this.switchingNodeService = switchingNodeService;
    }

    /**
     * Processes the commands wrapped in the guest request and publishes the responses of the target node.
     * Unhandled commands are logged.
     * 
     * @param requestFactory
     *            the request factory used to create the detailed message
     * @param guestRequestSendMessage
     *            the guest request message
     * @param node
     *            the node
     * @param targetMode
     *            the target mode
     * @param nodeSubscriptionData
     *            the subscription data of the guest node
     * @param calnevanNodeContainer
     *            the node container for the current client guest node
     * @param distributedMessagePublisher
     *            the distribute message publisher
     */
    public void processMessages(final RequestFactory requestFactory,
        final GuestRequestSendMessage guestRequestSendMessage, final NodeInterface node, final TargetModeEnum targetMode,
        final NodeSubscriptionData nodeSubscriptionData, final CalnevanNodeContainer calnevanNodeContainer,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) {

        // The node's address becomes the destination written into the rebuilt frame below, so the
        // request factory sees the command as if it were addressed to that node.
        byte[] targetNodeAddr = node.getAddr();
        try {
            // These bytes are treated as the bare message body: the length, address and origin
            // fields are prefixed below before parsing.
            byte[] wrappedContent = guestRequestSendMessage.getWrappedContent();
            LOGGER.info("Extracted wrappedContent: {}", ByteUtils.bytesToHex(wrappedContent));

            // A non-root address is followed by an extra zero byte in the frame, so its length
            // grows by one here; the root address is written without it. For an address of one
            // byte, {1}, addrLen becomes 2.
            int addrLen = targetNodeAddr.length;
            if (!Arrays.equals(targetNodeAddr, Node.ROOTNODE_ADDR)) {
                addrLen += 1;
            }

            // calculate the length for the new message
            // - the length of the node, inclusive the 0 extension if necessary
            // - 1 for the origin
            // - the length of the wrapped content
            int len = addrLen + 1 + wrappedContent.length;

            // Frame layout: length byte, address bytes, a zero after a non-root address, the
            // origin byte, the body, then one trailing byte. With address {1} and a 3-byte body,
            // len = 2 + 1 + 3 = 6 and the frame is 06 01 00 00 b1 b2 b3 followed by the trailing
            // byte; the length counts neither itself nor the trailing byte.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Only the low 8 bits of the length are written, so a computed length of 260 would
            // appear as 4 in the frame.
            baos.write(len & 0xFF);

            // The address is copied byte for byte, in the node's own order.
            baos.write(targetNodeAddr);
            // This test must match the one that added 1 to addrLen; if they differed, the length
            // byte would no longer match the bytes written.
            if (!Arrays.equals(targetNodeAddr, Node.ROOTNODE_ADDR)) {
                baos.write(0x00);
            }
            // This origin byte is the one counted by the "+ 1" in the length calculation.
            baos.write(0x00); // origin

            // The body follows directly after the origin byte, unchanged.
            baos.write(wrappedContent);
            // terminating magic byte
            baos.write(ByteUtils.getLowByte(254));

            // From here on the variable holds the complete frame, not the body that came from the
            // guest request.
            wrappedContent = baos.toByteArray();

            LOGGER.info("Process wrappedContent: {}", ByteUtils.bytesToHex(wrappedContent));

            // The factory parses the frame into a list of messages; each one is handled in list
            // order, and an empty list sends nothing back, not even an acknowledgement.
            List<CalnevanMessageInterface> commands = requestFactory.create(wrappedContent);
            // Every exception of a single command is caught inside this lambda, so a failing
            // command is logged and the next command in the list is still processed.
            commands.stream().forEach(command -> {
                LOGGER.info("Current command: {}", command);

                // Logged before dispatch, so even commands of an unhandled type appear in the RX
                // log.
                logRxMessage(command);

                try {
                    // Selects the handler by the command's type number; the handler then casts the
                    // command to the message class for that type.
                    switch (ByteUtils.getInt(command.getType())) {
                        // Every case hands its handler a callback that publishes a
                        // guest-response-sent message carrying the guest request's num as
                        // acknowledgement sequence, the target-mode unique id of the node and the
                        // result code chosen by the handler. The same num is also passed as the
                        // sequence number of the reply messages.
                        case MessageTypes.MSG_SYS_GET_MAGIC: {
                            handleSysGetMagicCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;
                        case MessageTypes.MSG_SYS_GET_P_VERSION: {
                            handleSysGetPVersionCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;
                        case MessageTypes.MSG_SYS_GET_UNIQUE_ID: {
                            handleSysGetUniqueIdCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;
                        case MessageTypes.MSG_SYS_GET_SW_VERSION: {
                            handleSysGetSwVersionCommand(command, guestRequestSendMessage.getNum(),
                                nodeSubscriptionData, node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;
                        case MessageTypes.MSG_SYS_PING: {
                            handleSysPingCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData, node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;
                        case MessageTypes.MSG_SYS_IDENTIFY: {
                            handleSysIdentifyCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;
                        case MessageTypes.MSG_GET_PKT_CAPACITY: {
                            handleGetPacketCapacityCommand(command, guestRequestSendMessage.getNum(),
                                nodeSubscriptionData, node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;

                        case MessageTypes.MSG_SYS_GET_ERROR: {
                            handleSysGetErrorCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;

                        // The node-table and feature handlers also receive the node container,
                        // because GetAll stores a list or index there that later GetNext commands
                        // read.
                        case MessageTypes.MSG_NODETAB_GETALL: {
                            handleNodeTabGetAllCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                calnevanNodeContainer, distributedMessagePublisher);
                        }
                            break;

                        case MessageTypes.MSG_NODETAB_GETNEXT: {
                            handleNodeTabGetNextCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                calnevanNodeContainer, distributedMessagePublisher);
                        }
                            break;

                        case MessageTypes.MSG_FEATURE_GETALL: {
                            handleFeatureGetAllCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                calnevanNodeContainer, distributedMessagePublisher);
                        }
                            break;

                        case MessageTypes.MSG_FEATURE_GETNEXT: {
                            handleFeatureGetNextCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                calnevanNodeContainer, distributedMessagePublisher);
                        }
                            break;

                        case MessageTypes.MSG_FEATURE_GET: {
                            handleFeatureGetCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                calnevanNodeContainer, distributedMessagePublisher);
                        }
                            break;

                        case MessageTypes.MSG_FEATURE_SET: {
                            handleFeatureSetCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                calnevanNodeContainer, distributedMessagePublisher);
                        }
                            break;

                        // State changes are delegated to the command station service, while a
                        // query or an unchanged state is answered directly with the current
                        // status.
                        case MessageTypes.MSG_CS_SET_STATE: {
                            handleCsSetCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData, node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;

                        case MessageTypes.MSG_CS_DRIVE: {
                            handleCsDriveCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData, node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;

                        // This handler is the only one here that can throw
                        // InvalidNodeClassException, which is turned into an error acknowledgement
                        // by the catch below.
                        case MessageTypes.MSG_ACCESSORY_SET: {
                            handleAccessorySetCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData,
                                node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                distributedMessagePublisher);
                        }
                            break;

                        // String requests get the container like the enumeration handlers, though
                        // they read only the node.
                        case MessageTypes.MSG_STRING_GET: {
                            handleStringGetCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData, node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                calnevanNodeContainer, distributedMessagePublisher);
                        }
                            break;
                        case MessageTypes.MSG_STRING_SET: {
                            handleStringSetCommand(command, guestRequestSendMessage.getNum(), nodeSubscriptionData, node,
                                (result) -> sendGuestResponse(nodeSubscriptionData,
                                    getTargetModeUniqueId(targetMode, node), guestRequestSendMessage.getNum(),
                                    result.intValue(), null, distributedMessagePublisher),
                                calnevanNodeContainer, distributedMessagePublisher);
                        }
                            break;
                        default:
                            // An unknown type gets neither an acknowledgement nor a reply; the
                            // client sees only silence.
                            LOGGER.error("Unhandled message detected: {}", command);
                            break;
                    }
                }
                catch (InvalidNodeClassException ex) {
                    // Raised when the target node is missing or has no switching node; the client
                    // is told through an acknowledgement with result 255 and no details.
                    LOGGER.info("Process command failed.", ex);

                    // Publishing the error acknowledgement can itself fail with a
                    // ProtocolException, so it is caught here to keep the exception out of the
                    // stream's forEach.
                    try {
                        // handle the invalid node class error
                        handleInvalidNodeClassError(nodeSubscriptionData,
                            getTargetModeUniqueId(targetMode, node), guestRequestSendMessage,
                            distributedMessagePublisher);

                    }
                    catch (ProtocolException ex1) {
                        LOGGER.info("Publish the error message failed.", ex1);
                    }
                }
                catch (ProtocolException ex) {
                    // For example an accessory number that is not found; its acknowledgement was
                    // already sent by the handler before the exception.
                    LOGGER.info("Process command failed.", ex);
                }
                catch (Exception ex) {
                    // Catches anything else, such as a ClassCastException when a command's class
                    // does not match its type case, or a runtime failure inside a reply supplier.
                    LOGGER.info("Process command failed.", ex);
                }
            });
        }
        catch (ProtocolException ex) {
            // Reached when framing or parsing fails before any command ran; nothing is sent back
            // to the client in that case.
            LOGGER.info("Process command from wrapped message failed.", ex);
        }
        catch (Exception ex) {
            LOGGER.info("Process command from wrapped message failed.", ex);
        }
    }

    /**
     * Builds the "<<" line with the message and its hex content only when the RX logger has info
     * enabled, so the hex conversion costs nothing otherwise.
     */
    private void logRxMessage(final CalnevanMessageInterface message) {
        if (MSG_RX_LOGGER.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder("<< GUEST: ");
            sb.append(message);
            sb.append(" : ");
            sb.append(ByteUtils.bytesToHex(message.getContent()));
            MSG_RX_LOGGER.info(sb.toString());
        }
    }

    /**
     * Called only from handleGuestResponse, so replies built directly in the node-table, feature,
     * string and command station handlers are not written to the TX log.
     */
    private void logTxMessage(final CalnevanMessageInterface message) {
        if (MSG_TX_LOGGER.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder(">> GUEST: ");
            sb.append(message);
            sb.append(" : ");
            sb.append(ByteUtils.bytesToHex(message.getContent()));
            MSG_TX_LOGGER.info(sb.toString());
        }
    }

    /**
     * The unique id is combined with the target mode by NodeUtils; the result goes into every
     * guest-response-sent message for this request.
     */
    private byte[] getTargetModeUniqueId(final TargetModeEnum targetMode, final NodeInterface node) {
        return NodeUtils.getTargetModeUniqueId(targetMode, node.getUniqueId());
    }

    /**
     * Sends the same kind of acknowledgement as the handlers, using the guest message's num as
     * sequence, but with the fixed result 255 and no detail bytes.
     */
    private void handleInvalidNodeClassError(final NodeSubscriptionData nodeSubscriptionData,
        final byte[] targetModeUniqueId, final CalnevanGuestMessage guestMessage,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {

        LOGGER.error("Handle the invalid node class error. Provided addressNodeData: {}, guestMessage: {}",
            nodeSubscriptionData, guestMessage);

        // The same value the handlers send when there is no node to answer for.
        int result = 255;

        sendGuestResponse(nodeSubscriptionData, targetModeUniqueId, guestMessage.getNum(), result, null,
            distributedMessagePublisher);
    }

    /**
     * Builds a guest-response-sent message addressed to the subscriber, with 0 as its second
     * constructor argument. The target mode comes from the subscription data, while the unique id
     * was derived by the caller from its own target mode argument.
     */
    private void sendGuestResponse(final NodeSubscriptionData nodeSubscriptionData, byte[] targetModeUniqueId,
        int ackSequence, int result, byte[] details, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {

        // Read from the subscription data, not from the target mode passed to processMessages.
        TargetModeEnum targetMode = nodeSubscriptionData.getTargetMode();

        LOGGER.info("Send the GuestResponse, ackSequence: {}, targetMode: {}, targetModeUniqueId: {}", ackSequence,
            targetMode, ByteUtils.bytesToHex(targetModeUniqueId));

        GuestResponseSentMessage calnevanMessage =
            new GuestResponseSentMessage(nodeSubscriptionData.getSubscriberAddress(), 0, targetMode,
                targetModeUniqueId, ackSequence, result, details);

        // Published only for this one subscription, not to every client of the node.
        distributedMessagePublisher.publishMessage(nodeSubscriptionData, calnevanMessage);
    }

    /**
     * The RxJava Consumer may throw any Throwable from accept, so every failure is logged as a
     * warning and swallowed; a lost acknowledgement never keeps the handler from going on to
     * publish its reply.
     */
    private static void sendGuestResponse(final Consumer<Integer> sendGuestResponse, Integer result) {
        try {
            sendGuestResponse.accept(result);
        }
        catch (Throwable ex) {
            LOGGER.warn("Send guest response failed", ex);
        }

    }

    /**
     * Common pattern for single-reply commands: acknowledge with 0 when a node is present or 255
     * when it is not, then, only with a node, build the reply, log it to TX and publish it as
     * guest response notify. The acknowledgement always goes out before the reply.
     */
    private void handleGuestResponse(final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher,
        final MessageSupplier<CalnevanMessageInterface> messageSupplier) throws ProtocolException {

        // send a guest response
        sendGuestResponse(sendGuestResponse, node != null ? Integer.valueOf(0) : Integer.valueOf(255));

        if (node != null) {
            // The supplier runs only after the null check above, which is why the handler lambdas
            // can call node.getNode() without checking node themselves.
            CalnevanMessageInterface response = messageSupplier.get();
            LOGGER.info("Prepared message: {}", response);

            // log the generated message
            logTxMessage(response);

            // Published only to this one subscription, wrapped in a single-element list.
            distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, response,
                Arrays.asList(nodeSubscriptionData));
        }
    }

    /**
     * Replies with the magic value read from the node's underlying node object.
     */
    private void handleSysGetMagicCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {

        handleGuestResponse(nodeSubscriptionData, node, sendGuestResponse, distributedMessagePublisher,
            () -> responseFactory.createSysMagicResponse(node.getAddr(), ackSequenceNumber,
                node.getNode().getMagic()));
    }

    /**
     * The error state and reason are read from the node and only copied into the reply; nothing on
     * the node is changed here.
     */
    private void handleSysGetErrorCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {

        // The reason text is encoded as ISO-8859-1, so each character becomes exactly one byte in
        // the error response. A node that reported no error has no reason text.
        handleGuestResponse(nodeSubscriptionData, node, sendGuestResponse, distributedMessagePublisher,
            () -> responseFactory.createSysErrorResponse(node.getAddr(), ackSequenceNumber, node.getErrorState(),
                StringUtils.defaultString(node.getReasonData()).getBytes(StandardCharsets.ISO_8859_1)));

    }

    /**
     * Replies with the protocol version stored on the node's underlying node object.
     */
    private void handleSysGetPVersionCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {

        handleGuestResponse(nodeSubscriptionData, node, sendGuestResponse, distributedMessagePublisher,
            () -> responseFactory.createSysProtocolVersionResponse(node.getAddr(), ackSequenceNumber,
                node.getNode().getProtocolVersion()));
    }

    /**
     * Replies with the software version stored on the node's underlying node object.
     */
    private void handleSysGetSwVersionCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {
        handleGuestResponse(nodeSubscriptionData, node, sendGuestResponse, distributedMessagePublisher,
            () -> responseFactory.createSysSwVersionResponse(node.getAddr(), ackSequenceNumber,
                node.getNode().getSoftwareVersion()));
    }

    /**
     * Replies with the unique id of the underlying node object, not with the target-mode unique id
     * used in the acknowledgement.
     */
    private void handleSysGetUniqueIdCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {
        handleGuestResponse(nodeSubscriptionData, node, sendGuestResponse, distributedMessagePublisher,
            () -> responseFactory.createSysUniqueIdResponse(node.getAddr(), ackSequenceNumber,
                node.getNode().getUniqueId()));
    }

    /**
     * The reply echoes the ping's marker back, so the client can match the pong to its ping.
     */
    private void handleSysPingCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {
        // The cast runs before the node check, so a command of the wrong class fails even when
        // there is no node.
        final SysPingMessage sysPingMessage = (SysPingMessage) command;
        handleGuestResponse(nodeSubscriptionData, node, sendGuestResponse, distributedMessagePublisher,
            () -> responseFactory.createSysPongResponse(node.getAddr(), ackSequenceNumber,
                sysPingMessage.getMarker()));
    }

    /**
     * Records the requested identify state on the node and echoes it back.
     */
    private void handleSysIdentifyCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {

        final SysIdentifyMessage sysIdentifyMessage = (SysIdentifyMessage) command;

        // Read before the node check, so it is logged even when no reply follows.
        final IdentifyState identifyState = sysIdentifyMessage.getIdentifyState();
        LOGGER.info("Current identifyState: {}", identifyState);
        // The state is set inside the supplier, so with no node nothing is changed; the reply
        // echoes the requested state rather than reading it back from the node.
        handleGuestResponse(nodeSubscriptionData, node, sendGuestResponse, distributedMessagePublisher, () -> {
            node.setIdentifyState(identifyState);
            return responseFactory.createSysIdentifyStateResponse(node.getAddr(), ackSequenceNumber, identifyState);
        });
    }

    /**
     * Replies with the packet capacity of the underlying node object.
     */
    private void handleGetPacketCapacityCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {

        handleGuestResponse(nodeSubscriptionData, node, sendGuestResponse, distributedMessagePublisher, () -> {
            int packetCapacity = node.getNode().getPacketCapacity();

            return responseFactory.createPacketCapacityResponse(node.getAddr(), ackSequenceNumber, packetCapacity);
        });
    }

    /**
     * Starts a node-table enumeration: resets the container's sub-node cursor, stores the list of
     * entries to hand out and replies with the count. The entries themselves are sent one per
     * NodeTab GetNext.
     */
    private void handleNodeTabGetAllCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanNodeContainer calnevanNodeContainer,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {

        // The cast only checks that the command has the expected class; its fields are not read.
        @SuppressWarnings("unused")
        final NodeTabGetAllMessage nodeTabGetAllMessage = (NodeTabGetAllMessage) command;

        // send a guest response
        sendGuestResponse(sendGuestResponse, node != null ? Integer.valueOf(0) : Integer.valueOf(255));

        if (node != null) {
            // Count for a node without sub-node functions, which matches the one-element list
            // stored in the container.
            int tabCount = 1;
            // Reset before the list is replaced, so a new GetAll restarts the enumeration even if
            // an earlier one was not read to the end.
            calnevanNodeContainer.setCurrentNodeTabIndex(0);

            LOGGER.info("nodeTabGetAll, current node: {}, uniqueId: {}", node,
                ByteUtils.formatHexUniqueId(node.getUniqueId()));

            // A node without sub-node functions is its own one entry, so GetNext answers it.
            calnevanNodeContainer.setSubNodes(Arrays.asList(node));
            // Sub-nodes are looked up only when the node's unique id says it has sub-node
            // functions; otherwise the single-node list set above stays.
            if (NodeUtils.hasSubNodesFunctions(node.getUniqueId())) {

                // find the additional sub-nodes; a copy, so the provider's list stays as it is
                final List<NodeInterface> subNodes =
                    new ArrayList<>(CollectionUtils.emptyIfNull(nodeProvider.findSubNodes(node)));
                // The host node is always inserted at index 0, ahead of its sub-nodes. With no
                // sub-nodes found, the list holds only the host node, so tabCount becomes 1.
                subNodes.add(0, node);
                // Replaces the single-node list with the host node followed by its sub-nodes.
                calnevanNodeContainer.setSubNodes(subNodes);
                // Example: if the provider returns two sub-nodes, the list holds the host plus two
                // and the count sent is 3.
                tabCount = subNodes.size();
            }
            LOGGER.info("Current tabCount: {}", tabCount);

            // Built and published directly rather than through handleGuestResponse, because the
            // container had to be updated first.
            CalnevanMessageInterface nodeTabCountResponse =
                responseFactory.createNodeTabCountResponse(node.getAddr(), ackSequenceNumber, tabCount);
            LOGGER.info("Prepared sysMagicResponse: {}", nodeTabCountResponse);

            distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, nodeTabCountResponse,
                Arrays.asList(nodeSubscriptionData));
        }
    }

    /**
     * Answers one entry of the node table per call from the cursor set up by GetAll; once the
     * entries run out it clears the list and answers "not available" with local address 255.
     */
    private void handleNodeTabGetNextCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanNodeContainer calnevanNodeContainer,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {

        @SuppressWarnings("unused")
        final NodeTabGetNextMessage nodeTabGetNextMessage = (NodeTabGetNextMessage) command;

        // send a guest response
        sendGuestResponse(sendGuestResponse, node != null ? Integer.valueOf(0) : Integer.valueOf(255));

        if (node != null) {

            LOGGER.info("nodeTabGetNext, current node: {}, uniqueId: {}", node,
                ByteUtils.formatHexUniqueId(node.getUniqueId()));

            // A null result is treated as the end of the table.
            NodeInterface subNode = calnevanNodeContainer.getNextSubNode();

            CalnevanMessageInterface nodeTabResponse = null;
            if (subNode != null) {
                LOGGER.info("Current subNode: {}", subNode);

                // The node-table version is read from each sub-node's own node object.
                final int nodeTabVersion = subNode.getNode().getVersion();

                final long uniqueId = subNode.getUniqueId();
                // Each sub-node's local address is taken from its own address bytes.
                int localAddress = NodeUtils.getLocalAddress(subNode.getAddr());
                // The host node is the first entry that GetAll placed in the list; it is reported
                // with local address 0 whatever its own address is.
                if (subNode.equals(node)) {

                    // the local address shall remain 0 if the subNode is equal to the hostNode
                    LOGGER.info("Return the current node as subNode with localAddress = 0: {}", subNode);
                    localAddress = 0;
                }

                nodeTabResponse = responseFactory.createNodeTabResponse(node.getAddr(), ackSequenceNumber,
                    nodeTabVersion, localAddress, uniqueId);
            }
            else {
                LOGGER.info("Next node not found.");

                // The list is dropped once it is exhausted, so another GetAll is needed to start
                // over.
                calnevanNodeContainer.clearSubNodes();

                // This value is passed as the local address of the "not available" reply.
                int localAddress = 255;
                nodeTabResponse = responseFactory.createNodeNotAvailableResponse(node.getAddr(), ackSequenceNumber,
                    localAddress);
            }
            LOGGER.info("Prepared nodeTabResponse: {}", nodeTabResponse);

            // One reply per GetNext, published only to this subscription.
            distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, nodeTabResponse,
                Arrays.asList(nodeSubscriptionData));
        }
    }

    /**
     * Replies with the number of features and then resets the feature cursor. With streaming
     * requested, every feature follows at once as its own response; otherwise the client fetches
     * them one at a time with Feature GetNext. For example, 5 features and startStreaming 1 give a
     * count reply of 5 with flag 1 followed by 5 feature responses.
     */
    private void handleFeatureGetAllCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanNodeContainer calnevanNodeContainer,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {

        final FeatureGetAllMessage featureGetAllMessage = (FeatureGetAllMessage) command;

        // send a guest response
        sendGuestResponse(sendGuestResponse, node != null ? Integer.valueOf(0) : Integer.valueOf(255));

        if (node != null) {
            Integer startStreaming = featureGetAllMessage.getStartStreaming();
            // Only the exact value 1 turns streaming on; a null or any other value sends flag 0
            // and no features.
            boolean streaming = (startStreaming != null && startStreaming.intValue() == 1);

            // The same list is used for the count and the streamed responses, so both refer to one
            // snapshot of the node's features.
            final List<Feature> features = node.getNode().getFeatures();

            FeatureCountResponse featureCountResponse = responseFactory.createFeatureCountResponse(node.getAddr(),
                ackSequenceNumber, features.size(), (streaming ? 1 : 0));

            LOGGER.info("Prepared featureCountResponse: {}", featureCountResponse);

            distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, featureCountResponse,
                Arrays.asList(nodeSubscriptionData));

            // Reset even when streaming, so a later GetNext still starts at the first feature.
            calnevanNodeContainer.setCurrentFeatureIndex(0);

            if (streaming) {

                // Every streamed feature reuses the guest request's sequence number.
                for (Feature feature : features) {

                    FeatureResponse featureResponse =
                        responseFactory.createFeatureResponse(node.getAddr(), ackSequenceNumber, feature);

                    LOGGER.info("Prepared featureResponse: {}", featureResponse);

                    distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, featureResponse,
                        Arrays.asList(nodeSubscriptionData));
                }
            }
            else {
                LOGGER.info("Streaming is not supported.");
            }
        }
    }

    /**
     * Answers the feature at the container's next index, or a "not available" reply with 255 when
     * the index is past the end. With 3 features, indexes 0, 1 and 2 return features and index 3
     * returns "not available".
     */
    private void handleFeatureGetNextCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanNodeContainer calnevanNodeContainer,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {

        @SuppressWarnings("unused")
        final FeatureGetNextMessage featureGetNextMessage = (FeatureGetNextMessage) command;

        // send a guest response
        sendGuestResponse(sendGuestResponse, node != null ? Integer.valueOf(0) : Integer.valueOf(255));

        if (node != null) {

            // The index comes from the container and is only compared with the size of the current
            // list, so a feature list that shrank since GetAll ends the enumeration earlier.
            int index = calnevanNodeContainer.getNextFeatureIndex();
            LOGGER.info("Current feature index: {}", index);

            final List<Feature> features = node.getNode().getFeatures();
            CalnevanMessageInterface response = null;

            Feature feature = null;
            // An index at or past the list size leaves feature null, which selects the "not
            // available" reply.
            if (index < features.size()) {
                feature = features.get(index);
            }

            if (feature != null) {
                response = responseFactory.createFeatureResponse(node.getAddr(), ackSequenceNumber, feature);
                LOGGER.info("Prepared featureResponse: {}", response);
                distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, response,
                    Arrays.asList(nodeSubscriptionData));
            }
            else {
                response = responseFactory.createFeatureNaResponse(node.getAddr(), ackSequenceNumber, 255);
                LOGGER.info("Prepared featureNaResponse: {}", response);
                distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, response,
                    Arrays.asList(nodeSubscriptionData));
            }
        }
    }

    /**
     * Looks a feature up by its number, not its position, so it works without a prior GetAll.
     */
    private void handleFeatureGetCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanNodeContainer calnevanNodeContainer,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {

        final FeatureGetMessage featureGetMessage = (FeatureGetMessage) command;

        // send a guest response
        sendGuestResponse(sendGuestResponse, node != null ? Integer.valueOf(0) : Integer.valueOf(255));

        if (node != null) {

            final int featureNumber = featureGetMessage.getNumber();
            // A null result means the node has no feature with that number.
            Feature feature = Feature.findFeature(node.getNode().getFeatures(), featureNumber);

            CalnevanMessageInterface response = null;

            if (feature != null) {
                response = responseFactory.createFeatureResponse(node.getAddr(), ackSequenceNumber, feature);
                LOGGER.info("Prepared featureResponse: {}", response);
                distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, response,
                    Arrays.asList(nodeSubscriptionData));
            }
            else {
                response = responseFactory.createFeatureNaResponse(node.getAddr(), ackSequenceNumber, 255);
                LOGGER.info("Prepared featureNaResponse: {}", response);
                distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, response,
                    Arrays.asList(nodeSubscriptionData));
            }
        }
    }

    /**
     * Stores a requested feature value on the node and echoes the stored feature back. A feature
     * number the node does not have gets the "not available" reply with 255, and nothing is
     * stored.
     */
    private void handleFeatureSetCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanNodeContainer calnevanNodeContainer,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {

        final FeatureSetMessage featureSetMessage = (FeatureSetMessage) command;

        // send a guest response
        sendGuestResponse(sendGuestResponse, node != null ? Integer.valueOf(0) : Integer.valueOf(255));

        if (node != null) {

            final int featureNumber = featureSetMessage.getNumber();
            final int featureValue = featureSetMessage.getValue();

            // Only features the node already has can be set; unknown numbers are never added.
            final Feature existingFeature = Feature.findFeature(node.getNode().getFeatures(), featureNumber);

            CalnevanMessageInterface response = null;

            if (existingFeature != null) {
                // The value is set on the object returned by Feature.clone, and that object is
                // what setFeature receives and the reply contains.
                Feature feature = Feature.clone(existingFeature);
                // The value is taken as sent; no range check is made here.
                feature.setValue(featureValue);

                node.getNode().setFeature(feature);

                response = responseFactory.createFeatureResponse(node.getAddr(), ackSequenceNumber, feature);
                LOGGER.info("Prepared featureResponse: {}", response);
                distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, response,
                    Arrays.asList(nodeSubscriptionData));
            }
            else {
                response = responseFactory.createFeatureNaResponse(node.getAddr(), ackSequenceNumber, 255);
                LOGGER.info("Prepared featureNaResponse: {}", response);
                distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, response,
                    Arrays.asList(nodeSubscriptionData));
            }
        }
    }

    /**
     * Handles command station state requests. QUERY and the five listed states are answered; any
     * other state falls to the default and gets neither an acknowledgement nor a reply.
     */
    private void handleCsSetCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {
        final CommandStationSetStateMessage csSetStateMessage = (CommandStationSetStateMessage) command;

        CommandStationState commandStationState = csSetStateMessage.getState();
        LOGGER.info("The requested CS state: {}", commandStationState);
        // The acknowledgement for each case is sent inside its branch, because whether it is 0 or
        // 255 depends on the command station node.
        switch (commandStationState) {
            // QUERY is acknowledged with 0 and the current state is published; without a command
            // station node it is acknowledged with 255.
            case QUERY:
                if (node == null || node.getCommandStationNode() == null) {
                    LOGGER.warn("No command station node available.");
                    sendGuestResponse(sendGuestResponse, Integer.valueOf(255));
                    break;
                }
                sendGuestResponse(sendGuestResponse, Integer.valueOf(0));

                // Publishes the current status read from the command station node; nothing is
                // changed.
                publishCommandStationStateDirect(command, ackSequenceNumber, nodeSubscriptionData, node,
                    distributedMessagePublisher);
                break;
            case GO:
            case GO_IGN_WD:
            case STOP:
            case SOFTSTOP:
            case OFF:
                // change the CS state using the CS interface
                if (node != null && node.getCommandStationNode() != null) {
                    final CommandStationNodeInterface commandStationNode = node.getCommandStationNode();
                    LOGGER.info("The requested CS state: {}, current CS state: {}", commandStationState,
                        commandStationNode.getCommandStationStatus());

                    // Acknowledged with 0 before deciding whether the service is called at all.
                    sendGuestResponse(sendGuestResponse, Integer.valueOf(0));

                    CommandStationStatus commandStationStatus =
                        CommandStationStatus.valueOf(commandStationState);
                    // An unchanged state is not sent to the service; the current status is
                    // published back instead.
                    if (commandStationNode.getCommandStationStatus() == commandStationStatus) {
                        // command station is in this state already
                        LOGGER.info(
                            "The command station is in the requested state already. Do not send the requested status.");
                        publishCommandStationStateDirect(command, ackSequenceNumber, nodeSubscriptionData,
                            node, distributedMessagePublisher);
                    }
                    else if (!CommandStationStatus.isOffState(commandStationNode.getCommandStationStatus())
                        || commandStationState != CommandStationState.STOP) {
                        // Called unless the command station is in an off state and STOP is
                        // requested. Example: current GO, requested STOP, so the service is
                        // called; current off state, requested STOP, so the service is skipped and
                        // the current status is published. This branch publishes no state response
                        // itself.
                        commandStationService.setCommandStationState(connection.getConnectionId(),
                            node.getCommandStationNode(), CommandStationStatus.valueOf(commandStationState));
                    }
                    else {
                        // command station is in this state already
                        LOGGER.info(
                            "The command station is in the requested state already. Do not send the requested status.");
                        // Covers the case of a command station already off when STOP is requested.
                        publishCommandStationStateDirect(command, ackSequenceNumber, nodeSubscriptionData,
                            node, distributedMessagePublisher);
                    }
                }
                else {
                    LOGGER.warn("No command station node available.");

                    sendGuestResponse(sendGuestResponse, Integer.valueOf(255));
                }
                break;
            default:
                // Requested states not listed above are ignored without any answer to the client.
                break;

        }
    }

    /**
     * Acknowledges with 0 and forwards a drive request to the command station service, or
     * acknowledges with 255 when the node or its command station node is missing. Bit 0 of the
     * output-active bits decides whether a speed is sent, and bits 1 to 8 are passed on as active
     * function flags.
     */
    private void handleCsDriveCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException {

        final CommandStationDriveMessage csDriveMessage = (CommandStationDriveMessage) command;
        LOGGER.info("The requested CS drive message: {}", csDriveMessage);

        if (node != null && node.getCommandStationNode() != null) {
            // The acknowledgement goes out before the drive fields are decoded, so a decoding
            // failure later is only logged.
            sendGuestResponse(sendGuestResponse, Integer.valueOf(0));

            int locoAddress = csDriveMessage.getDecoderAddress().getAddress();
            SpeedSteps speedSteps = SpeedSteps.valueOf(csDriveMessage.getSpeedSteps());
            Integer speed = csDriveMessage.getSpeed();
            int outputActive = csDriveMessage.getOutputActiveBits();
            // A clear bit 0 means no speed is sent. Example: output-active 0x06 has bit 0 clear,
            // so speed becomes null; after the shift below it is 0x03, setting active flags 0 and
            // 1.
            if (ByteUtils.isBitSetEqual(outputActive, 0, 0)) {
                // no speed
                speed = null;
            }
            DirectionStatus direction = DirectionStatus.valueOf(csDriveMessage.getDriveState().getDirection());
            // No context is passed to the service from a guest request.
            Context context = null;
            LOGGER.info("The loco address: {}, speedSteps: {}, speed: {}, direction: {}, outputActive: {}",
                locoAddress, speedSteps, speed, direction, outputActive);

            BitSet activeFunctions = new BitSet(8);

            // use the following 8 bits after bit 0
            // because bit 0 only indicates if the speed is set at all
            outputActive = outputActive >> 1;

            // Copies the eight bits after the shift into flags 0 to 7, one per bit.
            for (int bit = 0; bit < 8; bit++) {
                // Used only for the debug line; the flag is set from a fresh call below.
                int bitVal = ByteUtils.getBit(outputActive, bit);
                LOGGER.debug("Current bit: {}, bitVal: {}", bit, bitVal);
                activeFunctions.set(bit, ByteUtils.getBit(outputActive, bit) == 1);
            }
            // The function states of the drive message are converted separately from the active
            // flags; the service gets both.
            BitSet functions =
                ConversionUtils.convertFunctions(csDriveMessage.getDriveState().getFunctions());

            // No reply message is published here; the client gets only the acknowledgement.
            commandStationService.setSpeed(connection.getConnectionId(), node.getCommandStationNode(),
                locoAddress, speedSteps, speed, direction, activeFunctions, functions, context);
        }
        else {
            LOGGER.warn("No command station node available.");

            sendGuestResponse(sendGuestResponse, Integer.valueOf(255));
        }
    }

    /**
     * Sets an accessory aspect through the switching service. A found accessory is acknowledged
     * with 0; an unknown accessory number is acknowledged with 131 and then raises a
     * ProtocolException, and a missing or non-switching node raises InvalidNodeClassException. No
     * reply message is published here.
     */
    private void handleAccessorySetCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanDistributedMessagePublisher distributedMessagePublisher)
        throws ProtocolException, InvalidNodeClassException {

        final AccessorySetMessage accessorySetMessage = (AccessorySetMessage) command;

        int accessoryNumber = accessorySetMessage.getAccessoryNumber();
        int aspectNumber = accessorySetMessage.getAspect();

        LOGGER.info("Set the accessory: {}, aspect: {}, node: {}", accessoryNumber, aspectNumber, node);

        if (node != null && node.getSwitchingNode() != null) {
            // The accessory is looked up by its number in the node's accessory list; a null result
            // means it is not there.
            Accessory accessory =
                AccessoryListUtils.findAccessoryByAccessoryNumber(node.getAccessories(), accessoryNumber);
            if (accessory != null) {
                sendGuestResponse(sendGuestResponse, Integer.valueOf(0));

                switchingNodeService.setAccessoryAspect(connection.getConnectionId(), node.getSwitchingNode(),
                    accessory, aspectNumber);
            }
            else {
                // The acknowledgement is sent before the exception, so the client gets a result
                // even though the exception ends the handler.
                sendGuestResponse(sendGuestResponse, Integer.valueOf(131));

                throw new ProtocolException("Accessory not found, accessoryNumber: " + accessoryNumber);
            }
        }
        else {
            // Raised without any acknowledgement here; processMessages catches it and answers with
            // result 255.
            throw new InvalidNodeClassException("Node not found or not a switching node, node: " + node);
        }
    }

    /**
     * Replies with a string of the node. Namespace 0 reads the stored string at the requested id;
     * every other namespace gets an empty string, but the reply still echoes the requested
     * namespace and id.
     */
    private void handleStringGetCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanNodeContainer calnevanNodeContainer,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {
        final StringGetMessage stringGetMessage = (StringGetMessage) command;

        // send a guest response
        sendGuestResponse(sendGuestResponse, node != null ? Integer.valueOf(0) : Integer.valueOf(255));

        if (node != null) {

            final int namespace = stringGetMessage.getNamespace();
            final int stringId = stringGetMessage.getStringId();

            StringData stringData = new StringData();
            stringData.setNamespace(namespace);
            stringData.setIndex(stringId);
            if (namespace == 0) {
                // The stored string is read from the node's underlying node object by its id.
                stringData.setValue(node.getNode().getStoredString(stringId));
            }
            else {
                stringData.setValue("");
            }

            // Built directly rather than through handleGuestResponse, so it is not written to the
            // TX log.
            StringResponse response =
                responseFactory.createStringResponse(node.getAddr(), ackSequenceNumber, stringData);
            LOGGER.info("Prepared stringResponse: {}", response);
            distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, response,
                Arrays.asList(nodeSubscriptionData));
        }
    }

    /**
     * Sets the node's user string through the node service when namespace 0 and id 1 are
     * requested; anything else, or a missing node, is acknowledged with 255. Unlike most handlers,
     * the acknowledgement waits until these checks are done, and no reply message is published.
     */
    private void handleStringSetCommand(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final Consumer<Integer> sendGuestResponse, final CalnevanNodeContainer calnevanNodeContainer,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {

        final StringSetMessage stringSetMessage = (StringSetMessage) command;

        if (node != null) {

            final int namespace = stringSetMessage.getNamespace();
            final int stringId = stringSetMessage.getStringId();
            final String stringValue = stringSetMessage.getString();

            // only the user string of the description namespace can be set
            if (namespace == 0 && stringId == 1) {
                // send a guest response
                sendGuestResponse(sendGuestResponse, Integer.valueOf(0));

                // The new string is handed to the node service with this connection's id; the node
                // itself is not changed here.
                nodeService.setNodeDetails(connection.getConnectionId(), node, stringValue);
            }
            else {
                // Other namespaces or ids are refused without changing anything.
                sendGuestResponse(sendGuestResponse, Integer.valueOf(255));
            }
        }
        else {
            // Without a node nothing can be set.
            sendGuestResponse(sendGuestResponse, Integer.valueOf(255));
        }
    }

    /**
     * Publishes the command station's current status as a state response. The node must have a
     * command station node; both callers check this before calling.
     */
    private void publishCommandStationStateDirect(final CalnevanMessageInterface command, int ackSequenceNumber,
        final NodeSubscriptionData nodeSubscriptionData, final NodeInterface node,
        final CalnevanDistributedMessagePublisher distributedMessagePublisher) throws ProtocolException {
        // get the current state and publish the direct message
        CommandStationStatus csState = node.getCommandStationNode().getCommandStationStatus();
        LOGGER.info("Publish the initial command station status: {}, node: {}", csState, node);
        // The stored status is mapped back to the protocol's command station state for the reply.
        CalnevanMessageInterface csStateResponse = responseFactory.createCommandStationStateResponse(node.getAddr(),
            ackSequenceNumber, csState.getCommandStationState());

        // Published only to the requesting subscription.
        distributedMessagePublisher.publishAsGuestResponseNotifyMessage(node, csStateResponse,
            Arrays.asList(nodeSubscriptionData));
    }

    /**
     * Like a plain supplier, but its get may throw ProtocolException, so reply builders can use
     * factory methods that declare it while still being evaluated lazily after the node check.
     */
    private interface MessageSupplier<T> {
        T get() throws ProtocolException;
    }

}
