/*
 * Answers netCalnevan requests from a guest connection and relays bus events back to that guest.
 * processCalnevanMessageFromGuest finds the addressed node through the connection's node provider,
 * wraps it as a ProxyNode and switches on the message type to a process method. Each process
 * method either sends responses through distributedHostAdapter.forwardMessageToGuest or calls
 * NodeService, SwitchingNodeService, CommandStationService or BoosterService, some of them on a
 * one-thread scheduler. handleMessageEventFromBus uses the same node lookup and rebuilds each
 * event as a response with responseFactory. The ProxyNode holds the shared state: port, macro,
 * accessory and feedback caches that the queryAndApply methods fill on first need, the enabled
 * flag that gates occupancy and diagnostic events, and the feature and subnode cursors that GETALL
 * resets and GETNEXT reads.
 */
package org.calnevan.wizard.gateway.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.jbidibc.messages.AccessoryState;
import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.FeedbackConfidenceData;
import org.calnevan.jbidibc.messages.FeedbackTimestampData;
import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.LcConfigX;
import org.calnevan.jbidibc.messages.LcMacro;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.ProtocolVersion;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.StringData;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.InputPortEnum;
import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.enums.LightPortEnum;
import org.calnevan.jbidibc.messages.enums.OccupationState;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.enums.SwitchPortEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.AccessoryGetMessage;
import org.calnevan.jbidibc.messages.message.AccessoryParaGetMessage;
import org.calnevan.jbidibc.messages.message.CalnevanMessage;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.CalnevanResponseFactory;
import org.calnevan.jbidibc.messages.message.CommandStationSetStateMessage;
import org.calnevan.jbidibc.messages.message.FeatureGetAllMessage;
import org.calnevan.jbidibc.messages.message.FeatureNotAvailableResponse;
import org.calnevan.jbidibc.messages.message.FeatureResponse;
import org.calnevan.jbidibc.messages.message.FeatureSetMessage;
import org.calnevan.jbidibc.messages.message.FeedbackGetRangeMessage;
import org.calnevan.jbidibc.messages.message.LcConfigXGetAllMessage;
import org.calnevan.jbidibc.messages.message.LcConfigXResponse;
import org.calnevan.jbidibc.messages.message.LcConfigXSetMessage;
import org.calnevan.jbidibc.messages.message.LcMacroGetMessage;
import org.calnevan.jbidibc.messages.message.LcMacroParaGetMessage;
import org.calnevan.jbidibc.messages.message.LcOutputMessage;
import org.calnevan.jbidibc.messages.message.LcPortQueryAllMessage;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.message.NodeTabCountResponse;
import org.calnevan.jbidibc.messages.message.NodeTabResponse;
import org.calnevan.jbidibc.messages.message.StringGetMessage;
import org.calnevan.jbidibc.messages.message.StringResponse;
import org.calnevan.jbidibc.messages.port.PortConfigUtils;
import org.calnevan.jbidibc.messages.port.PortConfigValue;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.messages.utils.ThreadFactoryBuilder;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.Macro;
import org.calnevan.wizard.api.model.MacroRepeatDay;
import org.calnevan.wizard.api.model.MacroRepeatTime;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.StartCondition;
import org.calnevan.wizard.api.model.TimeStartCondition;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;
import org.calnevan.wizard.api.model.connection.event.AccessoryStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.BoosterDiagMessageEvent;
import org.calnevan.wizard.api.model.connection.event.BoosterStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.CommandStationStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.LcConfigXMessageEvent;
import org.calnevan.wizard.api.model.connection.event.LcNaMessageEvent;
import org.calnevan.wizard.api.model.connection.event.LcStatMessageEvent;
import org.calnevan.wizard.api.model.connection.event.NodeLostMessageEvent;
import org.calnevan.wizard.api.model.connection.event.NodeNewMessageEvent;
import org.calnevan.wizard.api.model.connection.event.OccupancyStateMessageEvent;
import org.calnevan.wizard.api.model.connection.event.StringMessageEvent;
import org.calnevan.wizard.api.model.connection.event.SysMagicMessageEvent;
import org.calnevan.wizard.api.model.connection.event.SysProtocolVersionMessageEvent;
import org.calnevan.wizard.api.model.connection.event.SysSoftwareVersionMessageEvent;
import org.calnevan.wizard.api.model.function.Function;
import org.calnevan.wizard.api.model.function.SystemFunction;
import org.calnevan.wizard.api.service.node.BoosterService;
import org.calnevan.wizard.api.service.node.CommandStationService;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.api.utils.JsonNodeUtils;
import org.calnevan.wizard.api.utils.PortListUtils;
import org.calnevan.wizard.api.service.node.NodeService;
import org.calnevan.wizard.gateway.model.connection.ProxyCalnevanConnection;
import org.calnevan.wizard.gateway.model.node.ProxyInterfaceNode;
import org.calnevan.wizard.gateway.model.node.ProxyNode;
import org.calnevan.wizard.model.ports.BacklightPort;
import org.calnevan.wizard.model.ports.FeedbackPort;
import org.calnevan.wizard.model.ports.GenericPort;
import org.calnevan.wizard.model.ports.InputPort;
import org.calnevan.wizard.model.ports.LightPort;
import org.calnevan.wizard.model.ports.Port;
import org.calnevan.wizard.model.ports.ServoPort;
import org.calnevan.wizard.model.ports.SwitchPairPort;
import org.calnevan.wizard.model.ports.SwitchPort;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.calnevan.wizard.model.status.CommandStationStatus;
import org.calnevan.wizard.model.status.FeedbackConfidenceStatus;
import org.calnevan.wizard.model.status.FeedbackPortStatus;
import org.calnevan.wizard.model.status.InputPortStatus;
import org.calnevan.wizard.model.status.LightPortStatus;
import org.calnevan.wizard.model.status.SwitchPortStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Bridges a guest netCalnevan connection to the wizard's node services. Guest requests are answered
 * from data cached on the proxy nodes, or passed on to the node services. Events from the real bus
 * are turned into responses for the guest. Data missing from the proxy nodes is fetched lazily on
 * the first request that needs it.
 */
public class ProxyNetCalnevanConnectionAdapter implements ProxyConnectionAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyNetCalnevanConnectionAdapter.class);

    /**
     * Logger named after LcConfigX. messageLogger forwards to it, so messages from port config
     * coding appear under that name and not under this class's logger.
     */
    private static final Logger LOGGER_LCCONFIGX = LoggerFactory.getLogger(LcConfigX.class);

    /**
     * Builds most of the responses sent to the guest. It is set once in the constructor and shared
     * by the request and event paths. Some responses, such as feature, node table and string
     * answers, are built directly with their constructors instead.
     */
    private final CalnevanResponseFactory responseFactory;

    /**
     * Spring injects the service fields after construction, so they are still null inside the
     * constructor. nodeService handles feature writes, node enable and the occupancy port query.
     */
    @Autowired
    private NodeService nodeService;

    /**
     * Serves port status and config writes, and the lazy queries for generic ports, typed ports,
     * macros and accessories that fill the proxy node caches.
     */
    @Autowired
    private SwitchingNodeService switchingNodeService;

    /**
     * Only called from tasks on serviceWorker, for the set-state and query requests of the command
     * station.
     */
    @Autowired
    private CommandStationService commandStationService;

    /**
     * Only called from serviceWorker tasks, for booster on, off and query.
     */
    @Autowired
    private BoosterService boosterService;

    /**
     * When this flag is set to true the gateway will modify the current magic of the node as CALNEVAN_GATEWAY_MAGIC when
     * the node is queries a SysMagicResponse is published.
     * 
     * TODO Add a configuration switch?
     */
    private boolean mimicGateway = true;

    /**
     * Adapter that passes jbidibc logging calls to LOGGER_LCCONFIGX at the same level. It is
     * handed to LcConfigX.getCodedPortConfig when the flat model configs are coded in
     * processLcConfigXGetAllRequest.
     */
    private final org.calnevan.jbidibc.messages.logger.Logger messageLogger =
        new org.calnevan.jbidibc.messages.logger.Logger() {

            @Override
            public void debug(final String format, final Object... arguments) {
                LOGGER_LCCONFIGX.debug(format, arguments);
            }

            @Override
            public void info(final String format, final Object... arguments) {
                LOGGER_LCCONFIGX.info(format, arguments);
            }

            @Override
            public void warn(final String format, final Object... arguments) {
                LOGGER_LCCONFIGX.warn(format, arguments);
            }

            @Override
            public void error(final String format, final Object... arguments) {
                LOGGER_LCCONFIGX.error(format, arguments);
            }
        };

    /**
     * Single-thread scheduler for the command station, booster and node enable calls. Each task is
     * scheduled 5 ms ahead, so the guest request handler returns without waiting for the service,
     * and the tasks run one at a time on the scheduler's one thread.
     */
    private final ScheduledExecutorService serviceWorker =
        Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder()
            .setNameFormat("proxyConnectionServiceWorkers-thread-%d").build());

    /**
     * The response factory is the only constructor argument; the services arrive later by
     * injection.
     */
    public ProxyNetCalnevanConnectionAdapter(final CalnevanResponseFactory responseFactory) {

        this.responseFactory = responseFactory;
    }

    /**
     * Entry point for guest requests. It reads the type byte as an int and hands everything to
     * doProcessCalnevanMessageFromGuest. Any exception, including a ProtocolException the inner
     * method already threw, is logged and replaced by a new ProtocolException with a fixed text,
     * so the caller always sees that one exception type and the cause appears only in the log.
     */
    @Override
    public void processCalnevanMessageFromGuest(final ProxyCalnevanConnection calnevanProxyConnection,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage)
        throws ProtocolException {
        LOGGER.info("Process the calnevanMessage: {}", calnevanMessage);

        try {
            // getInt turns the type byte into the int that the switch compares with the
            // MessageTypes constants.
            final int messageType = ByteUtils.getInt(calnevanMessage.getType());

            doProcessCalnevanMessageFromGuest(calnevanProxyConnection, distributedHostAdapter, calnevanMessage, messageType);
        }
        catch (Exception ex) {
            LOGGER.warn("Process calnevanMessage failed: {}", calnevanMessage, ex);

            throw new ProtocolException("Process message failed.");
        }
    }

    /**
     * Finds the addressed node and runs the handler for the message type. If no node has the
     * message's address, a ProtocolException is thrown before any handler runs, and unknown types
     * are only logged. Every handler gets the same ProxyNode, so data one request caches on it is
     * seen by later requests for that node.
     */
    private void doProcessCalnevanMessageFromGuest(final ProxyCalnevanConnection calnevanProxyConnection,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final int messageType) throws ProtocolException {
        try {
            // findNodeByAddress may return null. Optional turns that case into a ProtocolException
            // that names the formatted address.
            final NodeInterface node = Optional.ofNullable(calnevanProxyConnection.getNodeProvider().findNodeByAddress(calnevanMessage.getAddr()))
                .orElseThrow(() -> new ProtocolException("No node available with address: "
                    + NodeUtils.formatAddress(calnevanMessage.getAddr())));
            // getProxyNode gives the proxy view whose caches and cursors the handlers read and
            // fill.
            final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

            switch (messageType) {
                case MessageTypes.MSG_SYS_GET_MAGIC:
                    // The magic is read from the node. With mimicGateway set, it is replaced by
                    // the fixed value below before the reply is built, so the guest gets that
                    // value whatever the node reports.
                    Integer magic = proxyNode.getNode().getMagic();
                    LOGGER.info("Current magic of node: {}", magic);

                    if (this.mimicGateway) {
                        magic = 64206;
                        LOGGER.info("Changed current magic of node to CALNEVAN_GATEWAY_MAGIC: {}", magic);
                    }

                    // A null magic gets no reply, only a warning, and the guest request stays
                    // unanswered.
                    if (magic != null) {
                        distributedHostAdapter.forwardMessageToGuest(proxyNode, responseFactory
                            .createSysMagicResponse(calnevanMessage.getAddr(), 0 /* busno local node */, magic));
                    }
                    else {
                        LOGGER.warn("No magic available for node: {}", proxyNode);
                    }
                    break;

                case MessageTypes.MSG_SYS_GET_P_VERSION:
                    // Protocol and software versions are answered from the node's cached values.
                    // When the value is null, no response is sent and only a warning is logged.
                    ProtocolVersion protocolVersion = proxyNode.getNode().getProtocolVersion();
                    LOGGER.info("Current protocol version of node: {}", protocolVersion);
                    if (protocolVersion != null) {
                        distributedHostAdapter.forwardMessageToGuest(proxyNode, responseFactory
                            .createSysProtocolVersionResponse(calnevanMessage.getAddr(), 0 /* busno */, protocolVersion));
                    }
                    else {
                        LOGGER.warn("No protocol version available for node: {}", proxyNode);
                    }
                    break;

                // Enable and disable share one handler, and the boolean picks the direction.
                case MessageTypes.MSG_SYS_ENABLE:
                    processSysEnableOrDisableRequest(calnevanProxyConnection.getConnectionId(), calnevanMessage, proxyNode,
                        true);
                    break;
                // This case passes false and so takes the disable path of
                // processSysEnableOrDisableRequest.
                case 4:
                    processSysEnableOrDisableRequest(calnevanProxyConnection.getConnectionId(), calnevanMessage, proxyNode,
                        false);
                    break;

                case MessageTypes.MSG_SYS_GET_UNIQUE_ID:
                    // The unique id comes from the proxy node itself, not from the wrapped node as
                    // the version values do. It is sent without checking for a value.
                    final Long uniqueId = proxyNode.getUniqueId();

                    distributedHostAdapter.forwardMessageToGuest(proxyNode,
                        responseFactory.createSysUniqueIdResponse(calnevanMessage.getAddr(), 0 /* busno */, uniqueId));
                    break;

                case MessageTypes.MSG_SYS_GET_SW_VERSION:
                    // Same pattern as the protocol version: a cached value gets a reply, and null
                    // gets only a warning.
                    SoftwareVersion softwareVersion = proxyNode.getNode().getSoftwareVersion();
                    LOGGER.info("Current software version of node: {}", softwareVersion);
                    if (softwareVersion != null) {
                        distributedHostAdapter.forwardMessageToGuest(proxyNode, responseFactory
                            .createSysSwVersionResponse(calnevanMessage.getAddr(), 0 /* busno */, softwareVersion));
                    }
                    else {
                        LOGGER.warn("No software version available for node: {}", proxyNode);
                    }
                    break;

                // NODETAB_GETALL must come before GETNEXT, because it resets the subnode cursor
                // that GETNEXT reads.
                case MessageTypes.MSG_NODETAB_GETALL:
                    processNodetabGetAllRequest(calnevanProxyConnection, distributedHostAdapter, calnevanMessage, proxyNode);
                    break;

                case MessageTypes.MSG_NODETAB_GETNEXT:
                    processNodetabGetNextRequest(calnevanProxyConnection, distributedHostAdapter, calnevanMessage, proxyNode);
                    break;

                // This case only logs a warning. Nothing is sent to the guest and no node state
                // changes.
                case 13:
                    // TODO react on changed ack?
                    LOGGER.warn("The message MSG_NODE_CHANGED_ACK is not signaled to the proxy connection");
                    break;

                // GETALL answers with the feature count, or with the whole stream, and resets the
                // feature cursor. GETNEXT then returns one feature per request from that cursor.
                case MessageTypes.MSG_FEATURE_GETALL:
                    processFeatureGetAllRequest(distributedHostAdapter, calnevanMessage, proxyNode);
                    break;

                case MessageTypes.MSG_FEATURE_GETNEXT:
                    processFeatureGetNextRequest(distributedHostAdapter, calnevanMessage, proxyNode);
                    break;

                // Feature writes go to NodeService with this connection's id, and no reply is
                // built here.
                case MessageTypes.MSG_FEATURE_SET:
                    processFeatureSetRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                // Only namespace 0 is answered, from strings stored on the node.
                case MessageTypes.MSG_STRING_GET:
                    processStringGetRequest(distributedHostAdapter, calnevanMessage, proxyNode);
                    break;

                // The range answer is packed from cached feedback ports, which are fetched on the
                // first request that finds the cache empty.
                case MessageTypes.MSG_BM_GET_RANGE:
                    processFeedbackGetRangeRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                case 36:
                    // TODO implement
                    processFeedbackAddressGetRangeRequest(calnevanProxyConnection.getConnectionId(), calnevanMessage,
                        proxyNode);
                    break;

                // Confidence is answered from the proxy node's group value, without a service
                // call.
                case MessageTypes.MSG_BM_GET_CONFIDENCE:
                    processFeedbackGetConfidenceRequest(calnevanProxyConnection.getConnectionId(),
                        distributedHostAdapter, calnevanMessage, proxyNode);
                    break;

                // BOOST_OFF and BOOST_ON share one handler, which reads the type byte again to
                // choose the state.
                case MessageTypes.MSG_BOOST_OFF:
                case MessageTypes.MSG_BOOST_ON:
                    processBoosterStateRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                // The query is passed to BoosterService on the scheduler. Any answer reaches the
                // guest only as a bus event through handleMessageEventFromBus.
                case MessageTypes.MSG_BOOST_QUERY:
                    processBoosterQueryRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                // Accessory and macro requests are answered from proxy node caches, which are
                // filled from SwitchingNodeService when they are empty.
                case MessageTypes.MSG_ACCESSORY_GET:
                    processAccessoryGetRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                case MessageTypes.MSG_ACCESSORY_PARA_GET:
                    processAccessoryParaGetRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                // Port state requests fetch the ports lazily, then send one status response per
                // matching port and a closing N/A marker.
                case MessageTypes.MSG_LC_PORT_QUERY_ALL:
                    processLcPortQueryAllRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                // Port output and config set requests are passed on to SwitchingNodeService. These
                // handlers send no reply themselves.
                case MessageTypes.MSG_LC_OUTPUT:
                    processLcOutputRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter, calnevanMessage,
                        proxyNode);
                    break;

                case MessageTypes.MSG_LC_CONFIGX_GET_ALL:
                    processLcConfigXGetAllRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                case MessageTypes.MSG_LC_CONFIGX_SET:
                    processLcConfigXSetRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                case MessageTypes.MSG_LC_MACRO_GET:
                    processLcMacroGetRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                case MessageTypes.MSG_LC_MACRO_PARA_GET:
                    processLcMacroParaGetRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                // Command station requests run later on serviceWorker, so this case returns before
                // the service is called.
                case MessageTypes.MSG_CS_SET_STATE:
                    processCommandStationSetStateRequest(calnevanProxyConnection.getConnectionId(), distributedHostAdapter,
                        calnevanMessage, proxyNode);
                    break;

                case 113:
                    // this request is not answered
                    break;

                default:
                    // Types without a case get only a log line and no reply.
                    LOGGER.warn("Unsupported message detected: {}", calnevanMessage);
                    break;
            }
        }
        catch (Exception ex) {
            // A failure inside a handler is logged here and rethrown as a new ProtocolException.
            // The outer method then logs it and wraps it once more.
            LOGGER.warn("Process calnevanMessage failed: {}", calnevanMessage, ex);

            throw new ProtocolException("Process message failed.");
        }

    }

    /**
     * Turns a bus event into the matching response for the guest. The node is found through the
     * same provider by the event's address. Only ProtocolException is caught, at the end, so a
     * failed cast or another runtime error leaves the method. Each event is cast by its message
     * type, so the type and the event class must agree.
     */
    @Override
    public void handleMessageEventFromBus(final ProxyCalnevanConnection calnevanProxyConnection,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final AbstractMessageEvent event) {
        LOGGER.debug("Handle the message event: {}", event);

        try {
            final NodeInterface node = Optional.ofNullable(calnevanProxyConnection.getNodeProvider().findNodeByAddress(event.getAddress()))
                .orElseThrow(() -> new ProtocolException("No node available with address: "
                    + NodeUtils.formatAddress(event.getAddress())));

            final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

            switch (event.getMessageType()) {

                case MessageTypes.MSG_SYS_MAGIC:
                    // The magic from the event is sent unchanged. mimicGateway only affects the
                    // guest's own GET_MAGIC request.
                    final SysMagicMessageEvent sysMagicMessageEvent = (SysMagicMessageEvent) event;

                    int magic = sysMagicMessageEvent.getMagic();
                    final CalnevanMessage sysMagicResponse =
                        responseFactory.createSysMagicResponse(event.getAddress(), 0 /* busno? */, magic);
                    LOGGER.info("Publish the sysMagicResponse: {}", sysMagicResponse);
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, sysMagicResponse);

                    break;
                case MessageTypes.MSG_SYS_P_VERSION:
                    final SysProtocolVersionMessageEvent sysProtocolVersionMessageEvent =
                        (SysProtocolVersionMessageEvent) event;

                    // Version events are passed to the guest as they arrive, without a null check
                    // and without updating any cache here.
                    ProtocolVersion protocolVersion = sysProtocolVersionMessageEvent.getProtocolVersion();
                    final CalnevanMessage sysProtocolVersionResponse =
                        responseFactory.createSysProtocolVersionResponse(event.getAddress(), 0 /* busno? */,
                            protocolVersion);
                    LOGGER.info("Publish the sysProtocolVersionResponse: {}", sysProtocolVersionResponse);
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, sysProtocolVersionResponse);

                    break;

                case MessageTypes.MSG_SYS_SW_VERSION:
                    final SysSoftwareVersionMessageEvent sysSoftwareVersionMessageEvent =
                        (SysSoftwareVersionMessageEvent) event;

                    SoftwareVersion softwareVersion = sysSoftwareVersionMessageEvent.getSoftwareVersion();
                    final CalnevanMessage sysSoftwareVersionResponse =
                        responseFactory.createSysSwVersionResponse(event.getAddress(), 0 /* busno? */, softwareVersion);
                    LOGGER.info("Publish the sysSoftwareVersionResponse: {}", sysSoftwareVersionResponse);
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, sysSoftwareVersionResponse);

                    break;

                case MessageTypes.MSG_NODE_NEW:
                    // New and lost nodes are reported with the local address, version and unique
                    // id of the changed node, sent on the address of the event's node. Each case
                    // catches its own errors, so a failure only logs and the event loop goes on.
                    final NodeNewMessageEvent nodeNewMessageEvent = (NodeNewMessageEvent) event;
                    final Node newCoreNode = nodeNewMessageEvent.getNode();
                    try {
                        byte[] addr = newCoreNode.getAddr();
                        // The local address is the last byte of the new node's address, unsigned, as
                        // in the node table entries.
                        int localAddr = NodeUtils.getLocalAddress(addr);
                        final long uniqueId = newCoreNode.getUniqueId();
                        LOGGER.info("handle nodeNewMessageEvent: {}, proxyNode: {}, coreNode: {}, localAddr: {}",
                            nodeNewMessageEvent, proxyNode, newCoreNode, localAddr);
                        // The version from the event's node becomes the version field of the
                        // response, and 0 is the bus number as in every other response here.
                        final CalnevanMessage nodeNewResponse =
                            responseFactory.createNodeNewResponse(event.getAddress(), 0, newCoreNode.getVersion(),
                                localAddr, uniqueId);

                        distributedHostAdapter.forwardMessageToGuest(proxyNode, nodeNewResponse);
                    }
                    catch (final Exception ex) {
                        LOGGER.warn("Forward NodeNewResponse to guest failed. Current nodeNewMessageEvent: {}",
                            nodeNewMessageEvent, ex);

                    }
                    break;

                // Mirrors the new-node case, with the lost node's values and a lost response.
                case MessageTypes.MSG_NODE_LOST:
                    final NodeLostMessageEvent nodeLostMessageEvent = (NodeLostMessageEvent) event;
                    final Node lostCoreNode = nodeLostMessageEvent.getNode();
                    try {
                        byte[] addr = lostCoreNode.getAddr();
                        // Same rule as for a new node: last address byte, unsigned.
                        int localAddr = NodeUtils.getLocalAddress(addr);
                        final long uniqueId = lostCoreNode.getUniqueId();
                        LOGGER.info("handle nodeLostMessageEvent: {}, proxyNode: {}, coreNode: {}, localAddr: {}",
                            nodeLostMessageEvent, proxyNode, lostCoreNode, localAddr);
                        final CalnevanMessage nodeLostResponse =
                            responseFactory.createNodeLostResponse(event.getAddress(), 0, lostCoreNode.getVersion(),
                                localAddr, uniqueId);

                        distributedHostAdapter.forwardMessageToGuest(proxyNode, nodeLostResponse);
                    }
                    catch (final Exception ex) {
                        LOGGER.warn("Forward NodeLostResponse to guest failed. Current nodeLostMessageEvent: {}",
                            nodeLostMessageEvent, ex);

                    }
                    break;

                case MessageTypes.MSG_STRING:
                    final StringMessageEvent stringMessageEvent = (StringMessageEvent) event;
                    // The string data from the event is relayed as it is, whatever its namespace,
                    // while guest string requests are answered only for namespace 0.
                    StringData stringData = stringMessageEvent.getStringData();
                    CalnevanMessage stringResponse =
                        responseFactory.createStringResponse(event.getAddress(), 0, stringData);
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, stringResponse);
                    break;

                case MessageTypes.MSG_BM_OCC:
                case MessageTypes.MSG_BM_FREE:
                    // Occupancy changes pass only once processSysEnableOrDisableRequest has set
                    // the node's enabled flag. Until then they are dropped with an info line.
                    if (!proxyNode.isEnabled()) {
                        LOGGER.info("Discard the occupancy message because the node is not enabled: {}", proxyNode);
                        break;
                    }

                    LOGGER.info("Current message event: {}", event);

                    final OccupancyStateMessageEvent occupancyStateMessageEvent = (OccupancyStateMessageEvent) event;
                    final int detectorNumber = occupancyStateMessageEvent.getDetectorNumber();
                    final OccupationState occupationState = occupancyStateMessageEvent.getOccupationState();
                    // The timestamp is an Integer and may be null. It is passed to the factory as
                    // it is.
                    final Integer timestamp = occupancyStateMessageEvent.getTimestamp();

                    final CalnevanMessage feedbackStateResponse =
                        responseFactory.createOccupancyStateResponse(event.getAddress(), 0, detectorNumber,
                            occupationState, timestamp);

                    // The hex dump of the coded response is logged before it is sent.
                    LOGGER.info(">>> MSG_BM_FREE/MSG_BM_OCC: Current messageContent: {}",
                        ByteUtils.bytesToHex(feedbackStateResponse.getMessageContent()));
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, feedbackStateResponse);
                    break;

                case MessageTypes.MSG_BM_MULTIPLE:
                case 169:
                    if (!proxyNode.isEnabled()) {
                        LOGGER.info("Discard the occupancy message because the node is not enabled: {}", proxyNode);
                        break;
                    }

                    LOGGER.info("Current message event: {}", event);

                    break;

                // Command station state is relayed whether or not the node is enabled, unlike
                // occupancy.
                case MessageTypes.MSG_CS_STATE:
                    final CommandStationStateMessageEvent commandStationStateMessageEvent =
                        (CommandStationStateMessageEvent) event;
                    final CommandStationState csState = commandStationStateMessageEvent.getCommandStationState();

                    final CalnevanMessage csStateResponse =
                        responseFactory.createCommandStationStateResponse(event.getAddress(), 0, csState);

                    LOGGER.info(">>> MSG_CS_STATE: Current messageContent: {}",
                        ByteUtils.bytesToHex(csStateResponse.getMessageContent()));
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, csStateResponse);
                    break;

                case MessageTypes.MSG_LOCAL_PONG:
                    // The pong reply carries only the address.
                    final CalnevanMessage localPongResponse = responseFactory.createLocalPongResponse(event.getAddress());

                    LOGGER.info(">>> MSG_LOCAL_PONG: Current messageContent: {}",
                        ByteUtils.bytesToHex(localPongResponse.getMessageContent()));
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, localPongResponse);

                    break;

                case MessageTypes.MSG_ACCESSORY_STATE:
                    // handle the accessory state
                    final AccessoryStateMessageEvent accessoryStateMessageEvent = (AccessoryStateMessageEvent) event;
                    final AccessoryState accessoryState = accessoryStateMessageEvent.getAccessoryState();
                    int accessoryNumber = accessoryState.getAccessoryNumber();
                    final Integer aspect = accessoryState.getAspect();
                    // The three value bytes are total, execute and the low byte of wait.
                    // processAccessoryGetRequest builds the same layout from cached state.
                    byte[] value = new byte[]{
                        accessoryState.getTotal(), accessoryState.getExecute(),
                        ByteUtils.getLowByte(accessoryState.getWait())};
                    final CalnevanMessage accessoryStateResponse =
                        responseFactory.createAccessoryStateResponse(event.getAddress(), 0, accessoryNumber, aspect,
                            value);

                    distributedHostAdapter.forwardMessageToGuest(proxyNode, accessoryStateResponse);
                    break;

                case MessageTypes.MSG_BOOST_STAT:
                    // Booster state is relayed without the enabled check. The diagnostic values
                    // below are gated by it.
                    final BoosterStateMessageEvent boosterStateMessageEvent = (BoosterStateMessageEvent) event;
                    final CalnevanMessage boosterStateResponse =
                        responseFactory.createBoosterStateResponse(event.getAddress(), 0,
                            boosterStateMessageEvent.getBoosterState());

                    LOGGER.info(">>> MSG_BOOST_STAT: Current messageContent: {}",
                        ByteUtils.bytesToHex(boosterStateResponse.getMessageContent()));
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, boosterStateResponse);
                    break;

                case MessageTypes.MSG_BOOST_DIAGNOSTIC:
                    if (!proxyNode.isEnabled()) {
                        LOGGER.info("Discard the booster diag message because the node is not enabled: {}", proxyNode);
                        break;
                    }

                    // Current, voltage and temperature from the event are passed to the factory in
                    // that order.
                    final BoosterDiagMessageEvent boosterDiagMessageEvent = (BoosterDiagMessageEvent) event;
                    final CalnevanMessage boosterDiagResponse =
                        responseFactory.createBoosterDiagnosticResponse(event.getAddress(), 0,
                            boosterDiagMessageEvent.getCurrent(), boosterDiagMessageEvent.getVoltage(),
                            boosterDiagMessageEvent.getTemperature());

                    LOGGER.info(">>> MSG_BOOST_DIAGNOSTIC: Current messageContent: {}",
                        ByteUtils.bytesToHex(boosterDiagResponse.getMessageContent()));
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, boosterDiagResponse);
                    break;

                case MessageTypes.MSG_LC_NA:
                    final LcNaMessageEvent lcNaMessageEvent = (LcNaMessageEvent) event;
                    // The port from the event is passed on as it is. This path does not go through
                    // the end-of-list marker that the port query sends.
                    final CalnevanPort calnevanPortNa = lcNaMessageEvent.getCalnevanPort();
                    final CalnevanMessage lcNaResponse =
                        responseFactory.createLcNaResponse(event.getAddress(), 0, calnevanPortNa);

                    distributedHostAdapter.forwardMessageToGuest(proxyNode, lcNaResponse);
                    break;

                case MessageTypes.MSG_LC_STAT:
                    final LcStatMessageEvent lcStatMessageEvent = (LcStatMessageEvent) event;
                    // LC_STAT has its own try, so a bad port or status only logs. The other cases
                    // let a ProtocolException reach the outer catch.
                    try {
                        final CalnevanPort calnevanPort = lcStatMessageEvent.getCalnevanPort();
                        final int portStatus = lcStatMessageEvent.getPortStatus();
                        final CalnevanMessage lcStatResponse =
                            responseFactory.createLcStatResponse(event.getAddress(), 0, calnevanPort, portStatus);
                        distributedHostAdapter.forwardMessageToGuest(proxyNode, lcStatResponse);
                    }
                    catch (final Exception ex) {
                        LOGGER.warn("Forward LcStatResponse to guest failed. Current lcStatMessageEvent: {}",
                            lcStatMessageEvent, ex);
                    }

                    break;

                case MessageTypes.MSG_LC_CONFIGX:
                    final LcConfigXMessageEvent lcConfigXMessageEvent = (LcConfigXMessageEvent) event;
                    final LcConfigX lcConfigX = lcConfigXMessageEvent.getLcConfigX();
                    // The node's port model decides how the factory codes the port bytes of the
                    // config.
                    final PortModelEnum portModelEnum = PortModelEnum.getPortModel(node.getNode());

                    LOGGER.info("Publish lcConfigX: {}", lcConfigX);
                    CalnevanMessage lcConfigXResponse =
                        responseFactory.createLcConfigXResponse(event.getAddress(), 0, lcConfigX, portModelEnum);
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, lcConfigXResponse);
                    break;

                default:
                    LOGGER.info("Unprocessed event: {}", event);
                    break;
            }
        }
        catch (ProtocolException ex) {
            LOGGER.warn("Publish message from event failed: {}", event, ex);
        }
    }

    /**
     * Answers FEATURE_GETALL only once the proxy node's initial load has finished. Before that it
     * sends nothing and sets the publish features marker. A non-zero startStreaming sends the
     * count, every feature and a closing N/A at once. Otherwise only the count goes out, and the
     * guest pulls features with GETNEXT. For example, 5 features with streaming give 7 messages:
     * count, 5 features, N/A.
     */
    private void processFeatureGetAllRequest(final HostAdapter<CalnevanMessageInterface> distributedHostAdapter,
        final CalnevanMessageInterface calnevanMessage, final NodeInterface node) throws ProtocolException {
        final FeatureGetAllMessage featureGetAllMessage = (FeatureGetAllMessage) calnevanMessage;
        final Integer startStreaming = featureGetAllMessage.getStartStreaming();
        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        if (proxyNode.isInitialLoadFinished()) {

            // Reset the cursor read by processFeatureGetNextRequest before anything is sent.
            proxyNode.setCurrentFeature(0);

            // The count is the size of the node's feature collection at this moment, and the
            // streaming loop walks the same collection.
            final int featureCount = node.getNode().getFeatures().size();

            // startStreaming is an Integer, and null counts as no streaming.
            if (startStreaming != null && startStreaming != 0) {
                LOGGER.info("Provide streaming support for features. Current featureCount: {}", featureCount);
                distributedHostAdapter
                    .forwardMessageToGuest(proxyNode,
                        responseFactory.createFeatureCountResponse(calnevanMessage.getAddr(), 0 /* busno local node */,
                            featureCount, 1 /* isStreaming */));

                // Features go out in the collection's iteration order, each with its own type and
                // value.
                for (final Feature feature : node.getNode().getFeatures()) {
                    final FeatureResponse featureResponse =
                        new FeatureResponse(calnevanMessage.getAddr(), 0 /* busno local node */, feature.getType(),
                            feature.getValue());

                    distributedHostAdapter.forwardMessageToGuest(proxyNode, featureResponse);
                }
                // send a N/A after all features are published
                final FeatureNotAvailableResponse featureResponse =
                    new FeatureNotAvailableResponse(calnevanMessage.getAddr(), 0 /* busno local node */, 255);

                distributedHostAdapter.forwardMessageToGuest(proxyNode, featureResponse);

            }
            else {
                // add the feature count to the message
                distributedHostAdapter
                    .forwardMessageToGuest(proxyNode,
                        responseFactory.createFeatureCountResponse(calnevanMessage.getAddr(), 0 /* busno local node */,
                            featureCount, 0 /* isStreaming */));

            }
        }
        else {
            LOGGER.warn("The initial load has not finished for node: {}. Set the publish features marker.", proxyNode);

            // set the publish features marker to project the features to the guest when the initial load has finished
            proxyNode.setPublishFeatures(true);
        }
    }

    /**
     * Sends the feature at the proxy node's cursor, or the N/A response with 255 once the cursor
     * reaches the feature count. For example, with 3 features, cursor values 0, 1 and 2 send
     * features, and 3 or more sends N/A. Errors are only logged, so the guest then gets no reply
     * for that request.
     */
    private void processFeatureGetNextRequest(final HostAdapter<CalnevanMessageInterface> distributedHostAdapter,
        final CalnevanMessageInterface calnevanMessage, final NodeInterface node) {
        final int featureCount = node.getNode().getFeatures().size();

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        // The cursor comes from the proxy node, and processFeatureGetAllRequest resets it.
        int currentFeature = proxyNode.getNextFeature();
        if (currentFeature >= featureCount) {
            // all features are sent, forward N/A
            try {
                final FeatureNotAvailableResponse featureResponse =
                    new FeatureNotAvailableResponse(calnevanMessage.getAddr(), 0 /* busno local node */, 255);
                distributedHostAdapter.forwardMessageToGuest(proxyNode, featureResponse);
            }
            catch (final ProtocolException ex) {
                LOGGER.warn("Create feature N/A response failed.", ex);
            }
        }
        else {
            try {
                // IterableUtils.get walks the feature collection up to the cursor index, so the
                // order is the collection's iteration order.
                final Feature feature = IterableUtils.get(node.getNode().getFeatures(), currentFeature);

                final FeatureResponse featureResponse =
                    new FeatureResponse(calnevanMessage.getAddr(), 0 /* busno local node */, feature.getType(),
                        feature.getValue());
                distributedHostAdapter.forwardMessageToGuest(proxyNode, featureResponse);
            }
            catch (final ProtocolException ex) {
                LOGGER.warn("Create feature response failed.", ex);
            }
            catch (final Exception ex) {
                LOGGER.warn("Create feature response failed.", ex);
            }
        }
    }

    /**
     * Writes one feature, with number and value from the message, through NodeService. The node is
     * addressed by the NodeAddress built from the proxy node.
     */
    private void processFeatureSetRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) {
        final FeatureSetMessage featureSetMessage = (FeatureSetMessage) calnevanMessage;

        LOGGER.info("Write feature to node: {}", featureSetMessage);

        final int currentFeatureNumber = featureSetMessage.getNumber();
        final int currentFeatureValue = featureSetMessage.getValue();

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        // prepareNodeAddress turns the proxy node into the address form the services take, and
        // every service call in this class uses it.
        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);
        List<Feature> features =
            Arrays.asList(new Feature[]{new Feature(currentFeatureNumber, currentFeatureValue)});
        nodeService.setFeatures(connectionId, nodeAddress, features);
    }

    /**
     * Sends the node table count: 1 for a plain node, or the subnode count plus one for an
     * interface node. getLowByte keeps the low 8 bits. For example, an interface with 3 subnodes
     * reports 4. For an interface it also resets the subnode cursor, and a null subnode list ends
     * in a ProtocolException.
     */
    private void processNodetabGetAllRequest(final ProxyCalnevanConnection calnevanProxyConnection,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);
        int subNodeCount = 1; // at least 1 for the current node

        if (proxyNode instanceof ProxyInterfaceNode) {
            final ProxyInterfaceNode proxyInterfaceNode = (ProxyInterfaceNode) proxyNode;
            proxyInterfaceNode.resetSubNodeIndex();

            final List<NodeInterface> subNodes =
                Optional.ofNullable(calnevanProxyConnection.getNodeProvider().findSubNodes(proxyNode)).orElseThrow(
                    () -> new ProtocolException("No subnodes available with address: "
                        + NodeUtils.formatAddress(proxyNode.getAddr())));

            // The extra one is the interface node itself, which GETNEXT places at index 0.
            subNodeCount = subNodes.size() + 1; // add the proxyNode to the count
        }

        LOGGER.info("Return subNodeCount: {}", subNodeCount);
        final NodeTabCountResponse nodeTabCountResponse =
            new NodeTabCountResponse(calnevanMessage.getAddr(), 0 /* busno local node */,
                ByteUtils.getLowByte(subNodeCount));
        distributedHostAdapter.forwardMessageToGuest(proxyNode, nodeTabCountResponse);
    }

    /**
     * Sends one node table entry. For an interface node, the entries are the node itself at index
     * 0 followed by its subnodes, and the cursor picks one. An index past the end throws, and the
     * dispatcher turns that into a ProtocolException. A plain node always answers with itself and
     * its own local address.
     */
    private void processNodetabGetNextRequest(final ProxyCalnevanConnection calnevanProxyConnection,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        NodeTabResponse nodeTabResponse = null;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);
        if (proxyNode instanceof ProxyInterfaceNode) {
            final ProxyInterfaceNode proxyInterfaceNode = (ProxyInterfaceNode) proxyNode;

            // The index is taken before the list is built, so the cursor and the list order must
            // match the order GETALL counted.
            final int subNodeIndex = proxyInterfaceNode.getNextSubNodeIndex();

            final List<NodeInterface> subNodes =
                Optional.ofNullable(calnevanProxyConnection.getNodeProvider().findSubNodes(proxyNode)).orElseThrow(
                    () -> new ProtocolException("No subnodes available with address: "
                        + NodeUtils.formatAddress(proxyNode.getAddr())));

            // Putting the proxy node first makes index 0 the node itself, matching the count from
            // GETALL that adds one for it.
            subNodes.add(0, proxyNode);

            final NodeInterface subNode = subNodes.get(subNodeIndex);
            final byte[] address = subNode.getAddr();
            // The local address of a subnode is the last byte of its address, unsigned, as in the
            // node events; the node itself is local address 0 of its own table. A node without
            // subnodes uses getLocalAddress below.
            int localAddress = subNode == proxyNode ? 0 : NodeUtils.getLocalAddress(address);

            LOGGER.info("Return subNode: {}, address: {}, localAddress: {}", subNode, ByteUtils.bytesToHex(address),
                localAddress);
            // Every entry carries the proxy node's table version, including the node's own entry.
            nodeTabResponse =
                new NodeTabResponse(calnevanMessage.getAddr(), 0 /* busno local node */, proxyNode.getNodeTabVersion(),
                    localAddress, subNode.getUniqueId());
        }
        else {
            // not a node with subnodes
            nodeTabResponse =
                new NodeTabResponse(calnevanMessage.getAddr(), 0 /* busno local node */, proxyNode.getNodeTabVersion(),
                    proxyNode.getLocalAddress(), node.getUniqueId());
        }

        distributedHostAdapter.forwardMessageToGuest(proxyNode, nodeTabResponse);
    }

    /**
     * Answers only namespace 0, from the node's stored strings by string id. Other namespaces and
     * unknown ids send nothing. Namespace and id are cut to one byte each for the response.
     */
    private void processStringGetRequest(final HostAdapter<CalnevanMessageInterface> distributedHostAdapter,
        final CalnevanMessageInterface calnevanMessage, final NodeInterface node) throws ProtocolException {
        final StringGetMessage stringGetMessage = (StringGetMessage) calnevanMessage;
        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        String stringData = null;
        switch (stringGetMessage.getNamespace()) {
            case 0:
                stringData = proxyNode.getNode().getStoredString(stringGetMessage.getStringId());
                break;
            default:
                // TODO
                break;

        }

        if (stringData != null) {
            final StringResponse stringResponse =
                new StringResponse(calnevanMessage.getAddr(), 0 /* busno local node */,
                    ByteUtils.getLowByte(stringGetMessage.getNamespace()),
                    ByteUtils.getLowByte(stringGetMessage.getStringId()), stringData);
            distributedHostAdapter.forwardMessageToGuest(proxyNode, stringResponse);
        }
    }

    /**
     * Sends the status of each port whose number lies in [portRangeFrom, portRangeTo) and whose
     * type is in the mask, then one N/A end marker. Flat model nodes are read from the generic
     * port cache, typed nodes from the per-type lists, and either is fetched from
     * SwitchingNodeService when empty. A failure for one port is logged and the loop goes on, so
     * the other ports and the end marker are still sent.
     */
    private void processLcPortQueryAllRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        final LcPortQueryAllMessage lcPortQueryAllMessage = (LcPortQueryAllMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        // The range bounds and the type mask are decoded from the message according to the node's
        // port model.
        PortModelEnum portModel = PortModelEnum.getPortModel(proxyNode.getNode());
        final int portRangeFrom = lcPortQueryAllMessage.getPortRangeFrom(portModel);
        final int portRangeTo = lcPortQueryAllMessage.getPortRangeTo(portModel);
        final int portTypeMask = lcPortQueryAllMessage.getPortTypeMask();

        LOGGER.info("Query all port states, portRangeFrom: {}, portRangeTo: {}, portModel: {}, portTypeMask: {}",
            portRangeFrom, portRangeTo, portModel, portTypeMask);

        if (proxyNode.isFlatPortModel()) {
            if (!proxyNode.isGenericPortsSet()) {
                queryAndApplyGenericPortsToNode(connectionId, proxyNode);
            }

            // The loop runs over a new list filled from the cache, not over the cached list
            // itself.
            final List<GenericPort> genericPorts = new LinkedList<>();
            genericPorts.addAll(proxyNode.getGenericPorts());

            for (final GenericPort genericPort : genericPorts) {
                LcOutputType currentPortType = genericPort.getCurrentPortType();
                LOGGER.info("Current currentPortType: {}", currentPortType);
                // For example, portRangeFrom 4 and portRangeTo 8 send ports 4 to 7. Port 8 is
                // skipped, as is any port whose current type is not in the mask.
                if (!PortConfigUtils.isSupportsPortType(currentPortType, portTypeMask)
                    || genericPort.getPortNumber() < portRangeFrom || genericPort.getPortNumber() >= portRangeTo) {
                    // current port is out of range
                    LOGGER.info("Skip current port that is out of port range or wrong port type: {}", genericPort);
                    continue;
                }

                try {
                    byte portValue = 0;

                    // Backlight and servo ports report their value cut to one byte, or 0 when it
                    // is null. All other types report their port status byte.
                    switch (genericPort.getCurrentPortType()) {
                        case BACKLIGHTPORT:
                        case SERVOPORT: {
                            Integer portVal = genericPort.getPortValue();
                            if (portVal != null) {
                                portValue = ByteUtils.getLowByte(portVal);
                            }
                        }
                            break;
                        default:
                            portValue = genericPort.getPortStatus();
                            break;
                    }

                    // The current port type is used for coding, but under the flat model
                    // prepareCalnevanPort writes only the 16-bit number.
                    publishPortState(proxyNode, distributedHostAdapter, calnevanMessage, currentPortType,
                        genericPort.getPortNumber(), portValue, portModel);

                }
                catch (final Exception ex) {
                    LOGGER.warn("Publish port state failed for port: {}", genericPort, ex);
                }
            }
        }
        else {
            // publish all ports to the guest connection

            final List<Port<?>> nodePorts = node.getPorts();
            // Only an empty port list triggers the fetch. A node that already has ports of any
            // type is not refreshed.
            if (nodePorts.isEmpty()) {
                queryAndApplyTypedPortsToNode(connectionId, proxyNode);
            }

            // Each typed list below is filtered by the same mask and range, and sends the type
            // byte of its status.
            if (PortConfigUtils.isSupportsInputPort(portTypeMask)) {
                final List<InputPort> inputPorts = node.getInputPorts();
                if (CollectionUtils.isNotEmpty(inputPorts)) {
                    for (final InputPort inputPort : inputPorts) {
                        if (inputPort.getId() < portRangeFrom || inputPort.getId() >= portRangeTo) {
                            // input port out of port range
                            LOGGER.info("Skip input port that is out of port range: {}", inputPort);
                            continue;
                        }

                        try {
                            // The cast assumes the status object of an input port is an
                            // InputPortStatus. A wrong class is caught per port and only logged.
                            final InputPortStatus inputPortStatus = (InputPortStatus) inputPort.getStatus();
                            byte portStatus = inputPortStatus.getType().getType();

                            publishPortState(proxyNode, distributedHostAdapter, calnevanMessage, LcOutputType.INPUTPORT,
                                inputPort.getId(), portStatus, portModel);
                        }
                        catch (final Exception ex) {
                            LOGGER.warn("Publish port state failed for port: {}", inputPort, ex);
                        }
                    }
                }
            }

            if (PortConfigUtils.isSupportsLightPort(portTypeMask)) {
                final List<LightPort> lightPorts = node.getLightPorts();
                if (CollectionUtils.isNotEmpty(lightPorts)) {
                    for (final LightPort lightPort : lightPorts) {
                        if (lightPort.getId() < portRangeFrom || lightPort.getId() >= portRangeTo) {
                            // light port out of port range
                            LOGGER.info("Skip light port that is out of port range: {}", lightPort);
                            continue;
                        }

                        try {
                            final LightPortStatus lightPortStatus = (LightPortStatus) lightPort.getStatus();
                            byte portStatus = lightPortStatus.getType().getType();

                            publishPortState(proxyNode, distributedHostAdapter, calnevanMessage, LcOutputType.LIGHTPORT,
                                lightPort.getId(), portStatus, portModel);
                        }
                        catch (final Exception ex) {
                            LOGGER.warn("Publish port state failed for port: {}", lightPort, ex);
                        }
                    }
                }
            }

            if (PortConfigUtils.isSupportsSwitchPort(portTypeMask)) {
                final List<SwitchPort> switchPorts = node.getSwitchPorts();
                if (CollectionUtils.isNotEmpty(switchPorts)) {
                    for (final SwitchPort switchPort : switchPorts) {
                        if (switchPort.getId() < portRangeFrom || switchPort.getId() >= portRangeTo) {
                            // switch port out of port range
                            LOGGER.info("Skip switch port that is out of port range: {}", switchPort);
                            continue;
                        }

                        try {
                            final SwitchPortStatus switchPortStatus = (SwitchPortStatus) switchPort.getStatus();
                            byte portStatus = switchPortStatus.getType().getType();

                            publishPortState(proxyNode, distributedHostAdapter, calnevanMessage, LcOutputType.SWITCHPORT,
                                switchPort.getId(), portStatus, portModel);
                        }
                        catch (final Exception ex) {
                            LOGGER.warn("Publish port state failed for port: {}", switchPort, ex);
                        }
                    }
                }
            }

            if (PortConfigUtils.isSupportsSwitchPairPort(portTypeMask)) {
                final List<SwitchPairPort> switchPairPorts = node.getSwitchPairPorts();
                if (CollectionUtils.isNotEmpty(switchPairPorts)) {
                    for (final SwitchPairPort switchPairPort : switchPairPorts) {
                        if (switchPairPort.getId() < portRangeFrom || switchPairPort.getId() >= portRangeTo) {
                            // switchPair port out of port range
                            LOGGER.info("Skip switchPair port that is out of port range: {}", switchPairPort);
                            continue;
                        }

                        try {
                            final SwitchPortStatus switchPortStatus = (SwitchPortStatus) switchPairPort.getStatus();
                            byte portStatus = switchPortStatus.getType().getType();

                            publishPortState(proxyNode, distributedHostAdapter, calnevanMessage,
                                LcOutputType.SWITCHPAIRPORT, switchPairPort.getId(), portStatus, portModel);
                        }
                        catch (final Exception ex) {
                            LOGGER.warn("Publish port state failed for port: {}", switchPairPort, ex);
                        }
                    }
                }
            }

            if (PortConfigUtils.isSupportsServoPort(portTypeMask)) {
                final List<ServoPort> servoPorts = node.getServoPorts();
                if (CollectionUtils.isNotEmpty(servoPorts)) {
                    for (final ServoPort servoPort : servoPorts) {
                        if (servoPort.getId() < portRangeFrom || servoPort.getId() >= portRangeTo) {
                            // servo port out of port range
                            LOGGER.info("Skip servo port that is out of port range: {}", servoPort);
                            continue;
                        }

                        try {
                            // Servo and backlight ports send the low byte of their value instead
                            // of a status type.
                            byte portStatus = ByteUtils.getLowByte(servoPort.getValue());
                            publishPortState(proxyNode, distributedHostAdapter, calnevanMessage, LcOutputType.SERVOPORT,
                                servoPort.getId(), portStatus, portModel);
                        }
                        catch (final Exception ex) {
                            LOGGER.warn("Publish port state failed for port: {}", servoPort, ex);
                        }
                    }
                }
            }

            // Backlight ports are published like servo ports: their value cut to one byte.
            if (PortConfigUtils.isSupportsPortType(LcOutputType.BACKLIGHTPORT, portTypeMask)) {
                final List<BacklightPort> backlightPorts = node.getBacklightPorts();
                if (CollectionUtils.isNotEmpty(backlightPorts)) {
                    for (final BacklightPort backlightPort : backlightPorts) {
                        if (backlightPort.getId() < portRangeFrom || backlightPort.getId() >= portRangeTo) {
                            LOGGER.info("Skip backlight port that is out of port range: {}", backlightPort);
                            continue;
                        }

                        try {
                            byte portStatus = ByteUtils.getLowByte(backlightPort.getValue());
                            publishPortState(proxyNode, distributedHostAdapter, calnevanMessage,
                                LcOutputType.BACKLIGHTPORT, backlightPort.getId(), portStatus, portModel);
                        }
                        catch (final Exception ex) {
                            LOGGER.warn("Publish port state failed for port: {}", backlightPort, ex);
                        }
                    }
                }
            }
        }

        // send the message for the end of the port list
        publishEndOfPortList(proxyNode, distributedHostAdapter, calnevanMessage);
    }

    /**
     * Sends the N/A response from prepareCalnevanPortNa, which the port query uses as its end-of-list
     * marker.
     */
    private void publishEndOfPortList(final ProxyNode proxyNode,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage)
        throws ProtocolException {
        final CalnevanPort calnevanPort = CalnevanPort.prepareCalnevanPortNa();
        final CalnevanMessage lcNaResponse = responseFactory.createLcNaResponse(calnevanMessage.getAddr(), 0, calnevanPort);
        LOGGER.info("Prepared LcNaResponse: {}", lcNaResponse);
        distributedHostAdapter.forwardMessageToGuest(proxyNode, lcNaResponse);
    }

    /**
     * Sends one LC status response for a port. The port bytes are coded by prepareCalnevanPort
     * according to the port model.
     */
    private void publishPortState(final ProxyNode proxyNode,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        LcOutputType outputType, int outputNumber, byte portStatus, final PortModelEnum portModel)
        throws ProtocolException {
        // Examples: a type model light port 5 becomes the light type byte followed by 5, and a
        // flat model port 300 becomes 0x2C, 0x01.
        final CalnevanPort calnevanPort = prepareCalnevanPort(portModel, outputType, outputNumber);

        // signal the current port state
        final CalnevanMessage lcStatResponse =
            responseFactory.createLcStatResponse(calnevanMessage.getAddr(), 0, calnevanPort, portStatus);

        LOGGER.info("Prepared LcStatResponse: {}", lcStatResponse);
        distributedHostAdapter.forwardMessageToGuest(proxyNode, lcStatResponse);
    }

    /**
     * Sends the stored config of ports to the guest, one LcConfigX response per port. Under the
     * type model, a request without a type walks the eight types listed below through
     * publishLcConfigXResponse, and otherwise only the requested type. Under the flat model, every
     * generic port is sent after the cache is filled.
     */
    private void processLcConfigXGetAllRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        final LcConfigXGetAllMessage lcConfigXGetAllMessage = (LcConfigXGetAllMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);
        final PortModelEnum portModel = PortModelEnum.getPortModel(proxyNode.getNode());
        LOGGER.info("processLcConfigXGetAllRequest, current portModel: {}", portModel);

        // A null type from the message means the guest named no type.
        LcOutputType outputType = lcConfigXGetAllMessage.getPortTypeFrom(portModel);
        final int rangeFrom = lcConfigXGetAllMessage.getPortRangeFrom(portModel);
        final int rangeTo = lcConfigXGetAllMessage.getPortRangeTo(portModel);

        LOGGER.info("Get the configX for type: {}, rangeFrom: {}, rangeTo: {}", outputType, rangeFrom, rangeTo);

        if (portModel == PortModelEnum.type) {
            if (outputType == null) {
                LOGGER.warn("Set the requested LcOutputType to INPUTPORT because none is requested.");

                // iterate all output types
                LcOutputType[] outputTypes =
                    new LcOutputType[]{
                        LcOutputType.BACKLIGHTPORT, LcOutputType.INPUTPORT, LcOutputType.LIGHTPORT,
                        LcOutputType.MOTORPORT, LcOutputType.SERVOPORT, LcOutputType.SOUNDPORT,
                        LcOutputType.SWITCHPORT, LcOutputType.SWITCHPAIRPORT};

                for (LcOutputType currentOutputType : outputTypes) {
                    publishLcConfigXResponse(connectionId, distributedHostAdapter, calnevanMessage.getAddr(), proxyNode,
                        currentOutputType, portModel);
                }
            }
            else {
                publishLcConfigXResponse(connectionId, distributedHostAdapter, calnevanMessage.getAddr(), proxyNode,
                    outputType, portModel);
            }
        }
        else {
            // Under the flat model, prepareCalnevanPort ignores the output type, so SWITCHPORT only
            // fills the parameter. The port is identified by its 16-bit number alone.
            outputType = LcOutputType.SWITCHPORT;

            // check if the generic ports are set
            if (!proxyNode.isGenericPortsSet()) {
                queryAndApplyGenericPortsToNode(connectionId, proxyNode);
            }

            // Under the flat model the range bounds do not filter this loop, so every cached
            // generic port is sent.
            List<GenericPort> genericPorts = proxyNode.getGenericPorts();

            // A ProtocolException for one port ends the loop, so the ports after it are not sent.
            // The method itself then returns normally.
            try {
                for (GenericPort port : genericPorts) {

                    final int portNumber = port.getPortNumber();

                    LOGGER.info("Prepare lcConfigXResponse for port number: {}, port: {}", portNumber, port);

                    final CalnevanPort calnevanPort = prepareCalnevanPort(portModel, outputType, portNumber);

                    // The config is coded with the node's port model through messageLogger, and
                    // the response is built directly instead of through the factory.
                    final LcConfigX lcConfigX = new LcConfigX(calnevanPort, port.getPortConfig());
                    final LcConfigXResponse lcConfigXResponse = new LcConfigXResponse(calnevanMessage.getAddr(), 0,
                        LcConfigX.getCodedPortConfig(messageLogger, lcConfigX, portModel));

                    LOGGER.info("Publish lcConfigXResponse: {}", lcConfigXResponse);
                    distributedHostAdapter.forwardMessageToGuest(proxyNode, lcConfigXResponse);
                }

            }
            catch (final ProtocolException ex) {
                LOGGER.warn("Create LcConfigXResponse response failed.", ex);
            }
        }

    }

    /**
     * Sends the config of every cached port of one type. The type's list is copied out of the
     * proxy node, and an empty list triggers one fetch of all typed ports and a second read. A
     * type with no ports stays empty after the fetch, so each request for it fetches again.
     */
    private void publishLcConfigXResponse(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final byte[] nodeAddr,
        final ProxyNode proxyNode, LcOutputType outputType, final PortModelEnum portModel) throws ProtocolException {

        List<Port<?>> ports = new LinkedList<>();

        switch (outputType) {
            case BACKLIGHTPORT: {
                ports.addAll(proxyNode.getBacklightPorts());
                if (ports.isEmpty()) {
                    queryAndApplyTypedPortsToNode(connectionId, proxyNode);
                    ports.addAll(proxyNode.getBacklightPorts());
                }
                break;
            }
            case SERVOPORT: {
                ports.addAll(proxyNode.getServoPorts());
                if (ports.isEmpty()) {
                    queryAndApplyTypedPortsToNode(connectionId, proxyNode);
                    ports.addAll(proxyNode.getServoPorts());
                }
                break;
            }
            case INPUTPORT: {
                ports.addAll(proxyNode.getInputPorts());
                if (ports.isEmpty()) {
                    queryAndApplyTypedPortsToNode(connectionId, proxyNode);
                    ports.addAll(proxyNode.getInputPorts());
                }
                break;
            }
            case LIGHTPORT: {
                ports.addAll(proxyNode.getLightPorts());
                if (ports.isEmpty()) {
                    queryAndApplyTypedPortsToNode(connectionId, proxyNode);
                    ports.addAll(proxyNode.getLightPorts());
                }
                break;
            }
            case SWITCHPORT: {
                ports.addAll(proxyNode.getSwitchPorts());
                if (ports.isEmpty()) {
                    queryAndApplyTypedPortsToNode(connectionId, proxyNode);
                    ports.addAll(proxyNode.getSwitchPorts());
                }
                break;
            }
            case SWITCHPAIRPORT: {
                ports.addAll(proxyNode.getSwitchPairPorts());
                if (ports.isEmpty()) {
                    queryAndApplyTypedPortsToNode(connectionId, proxyNode);
                    ports.addAll(proxyNode.getSwitchPairPorts());
                }
                break;
            }
            default:
                break;
        }

        LOGGER.info("Process the ports, outputType: {}, ports: {}", outputType, ports);

        for (final Port<?> port : ports) {
            // The config map of each port is placed into a new LcConfigX together with the coded
            // port.
            final Map<Byte, PortConfigValue<?>> portConfigX = port.getPortConfigX();

            // Each port is coded with the requested type and its id, so the port bytes match the
            // type the guest asked for.
            final CalnevanPort calnevanPort = prepareCalnevanPort(portModel, outputType, port.getId());

            final LcConfigX lcConfigX = new LcConfigX(calnevanPort, portConfigX);
            final CalnevanMessage lcConfigXResponse =
                responseFactory.createLcConfigXResponse(nodeAddr, 0, lcConfigX, portModel);

            LOGGER.info("Publish lcConfigXResponse: {}", lcConfigXResponse);
            distributedHostAdapter.forwardMessageToGuest(proxyNode, lcConfigXResponse);

        }
    }

    /**
     * Takes port type and number from the config according to the node's port model, and passes
     * the config values to SwitchingNodeService. Nothing is cached or sent back here.
     */
    private void processLcConfigXSetRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        final LcConfigXSetMessage lcConfigXSetMessage = (LcConfigXSetMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        // handle different port model
        final PortModelEnum portModel = PortModelEnum.getPortModel(proxyNode.getNode());
        LOGGER.info("processLcConfigXSetRequest, current portModel: {}, proxyNode: {}", portModel, proxyNode);

        final LcConfigX lcConfigX = lcConfigXSetMessage.getLcConfigX();
        final Map<Byte, PortConfigValue<?>> values = lcConfigX.getPortConfig();
        // Under the type model the type comes from the config's first port byte. Under the flat
        // model it is decoded by LcConfigX.
        final LcOutputType portType = lcConfigX.getOutputType(portModel);
        final int portNumber = lcConfigX.getOutputNumber(portModel);

        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        switchingNodeService.setPortConfig(connectionId, nodeAddress, portType, portNumber, null, values);
    }

    /**
     * Builds a port from the output type, number and status byte, and hands it to
     * SwitchingNodeService.setPortStatus. Under the flat model, getPortInstance replaces the
     * message's type with the generic port's current type, so the generic port cache must be
     * filled first.
     */
    private void processLcOutputRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        final LcOutputMessage lcOutputMessage = (LcOutputMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        final PortModelEnum portModel = PortModelEnum.getPortModel(proxyNode.getNode());
        LOGGER.info("processLcOutputRequest, current portModel: {}, proxyNode: {}", portModel, proxyNode);
        LcOutputType portType = lcOutputMessage.getOutputType(portModel);
        final int portNumber = lcOutputMessage.getOutputNumber(portModel);
        final byte outputStatus = lcOutputMessage.getOutputStatus();

        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        // Under the flat port model the port type is read from the generic ports: fetch them once.
        if (proxyNode.isFlatPortModel() && !proxyNode.isGenericPortsSet()) {
            queryAndApplyGenericPortsToNode(connectionId, proxyNode);
        }
        // getPortInstance reads the generic port cache, which is why the fetch above must come
        // first.
        final Port<?> port = getPortInstance(proxyNode, portModel, portType, portNumber, outputStatus);

        // No port is built for a port number the node does not have or an unsupported type: nothing to set.
        if (port == null) {
            return;
        }
        switchingNodeService.setPortStatus(connectionId, nodeAddress, port);
    }

    /**
     * Builds a new port object that holds only the id and the requested value or status. Backlight
     * and servo store the status byte as an int value, and the other types decode it into their
     * status enum. Returns null when a flat model port number is not cached, or when the type has
     * no case here, such as motor or sound.
     */
    private Port<?> getPortInstance(final ProxyNode proxyNode, final PortModelEnum portModel, LcOutputType portType,
        final int portNumber, final byte outputStatus) {
        if (proxyNode.isFlatPortModel()) {
            final GenericPort genericPort =
                PortListUtils.findGenericPortByPortNumber(proxyNode.getGenericPorts(), portNumber);
            if (genericPort == null) {
                LOGGER.warn("No generic port available with port number: {}", portNumber);
                return null;
            }
            // The type in the message is ignored under the flat model. The cached generic port
            // decides it.
            portType = genericPort.getCurrentPortType();
            LOGGER.info("Changed the port type from the generic port to: {}", portType);
        }

        Port<?> port = null;

        // For example, a SWITCHPORT with status byte s becomes a SwitchPort whose status comes
        // from SwitchPortEnum.valueOf(s). No other fields of the cached port are carried over.
        switch (portType) {
            case BACKLIGHTPORT: {
                final BacklightPort backlightPort = new BacklightPort();
                backlightPort.setId(portNumber);
                backlightPort.setValue(ByteUtils.getInt(outputStatus));
                port = backlightPort;
                break;
            }
            case SERVOPORT: {
                final ServoPort servoPort = new ServoPort();
                servoPort.setId(portNumber);
                servoPort.setValue(ByteUtils.getInt(outputStatus));
                port = servoPort;
                break;
            }
            case INPUTPORT: {
                final InputPort inputPort = new InputPort();
                inputPort.setId(portNumber);
                inputPort.setStatus(InputPortStatus.valueOf(InputPortEnum.valueOf(outputStatus)));
                port = inputPort;
                break;
            }
            case LIGHTPORT: {
                final LightPort lightPort = new LightPort();
                lightPort.setId(portNumber);
                lightPort.setStatus(LightPortStatus.valueOf(LightPortEnum.valueOf(outputStatus)));
                port = lightPort;
                break;
            }
            case SWITCHPORT: {
                final SwitchPort switchPort = new SwitchPort();
                switchPort.setId(portNumber);
                switchPort.setStatus(SwitchPortStatus.valueOf(SwitchPortEnum.valueOf(outputStatus)));
                port = switchPort;
                break;
            }
            case SWITCHPAIRPORT: {
                final SwitchPairPort switchPairPort = new SwitchPairPort();
                switchPairPort.setId(portNumber);
                switchPairPort.setStatus(SwitchPortStatus.valueOf(SwitchPortEnum.valueOf(outputStatus)));
                port = switchPairPort;
                break;
            }
            default:
                LOGGER.warn("Unsupported port type detected: {}, portNumber: {}", portType, portNumber);
                break;
        }
        return port;
    }

    /**
     * Fetches the generic ports and stores new GenericPort objects, built from each returned
     * port's fields, on the proxy node, replacing any earlier list.
     */
    private void queryAndApplyGenericPortsToNode(final String connectionId, final ProxyNode proxyNode) {
        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        final List<GenericPort> sourceGenericPorts = switchingNodeService.queryAllGenericPorts(connectionId,
            nodeAddress);
        LOGGER.info("queryAndApplyGenericPortsToNode, genericPorts: {}", sourceGenericPorts);

        final List<GenericPort> genericPorts = new LinkedList<>();
        for (final GenericPort sgp : sourceGenericPorts) {

            // clone the ports
            GenericPort genericPort =
                GenericPort.builder().withPortNumber(sgp.getPortNumber()).withConfigStatus(sgp.getConfigStatus())
                    .withIsInactive(sgp.isInactive()).withKnownPortConfigKeys(sgp.getKnownPortConfigKeys())
                    .withPairedPortMaster(sgp.getPairedPortMaster()).withPortConfig(sgp.getPortConfig())
                    .withPortConfigErrorCode(sgp.getPortConfigErrorCode()).withPortStatus(sgp.getPortStatus())
                    .withPortValue(sgp.getPortValue()).build();

            genericPorts.add(genericPort);
        }

        // The list is replaced as a whole. Processes that read the cache earlier keep their own
        // references.
        proxyNode.setGenericPorts(genericPorts);
    }

    /**
     * Refreshes the proxy node's port caches. Flat model nodes store the generic port list as
     * returned, without the per-port copies that queryAndApplyGenericPortsToNode builds. Typed
     * nodes split one query by port type, clone each port with clonePort and replace only the
     * types that came back non-empty, so a type missing from the answer keeps its earlier list.
     */
    private void queryAndApplyTypedPortsToNode(final String connectionId, final ProxyNode proxyNode) {
        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        if (proxyNode.isFlatPortModel()) {
            final List<GenericPort> ports =
                switchingNodeService.queryAllGenericPorts(connectionId, nodeAddress);
            proxyNode.setGenericPorts(ports);
        }
        else {
            final List<Port<?>> ports = switchingNodeService.queryAllPorts(connectionId, nodeAddress);
            LOGGER.info("queryAndApplyPortsToNode, ports: {}", ports);

            // The cast after the filter relies on every port reporting INPUTPORT being an
            // InputPort. The same holds for each type below.
            final List<InputPort> sourceInputPorts =
                ports.stream().filter(p -> p.getPortType() == LcOutputType.INPUTPORT).map(p -> (InputPort) p)
                    .collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(sourceInputPorts)) {
                final List<InputPort> inputPorts = new LinkedList<>();

                for (final InputPort ip : sourceInputPorts) {
                    // clone the ports
                    final InputPort inputPort = InputPort.clonePort(ip);
                    inputPorts.add(inputPort);
                }
                proxyNode.setInputPorts(inputPorts);
            }

            final List<ServoPort> sourceServoPorts =
                ports.stream().filter(p -> p.getPortType() == LcOutputType.SERVOPORT).map(p -> (ServoPort) p)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(sourceServoPorts)) {
                final List<ServoPort> servoPorts = new LinkedList<>();

                for (final ServoPort sp : sourceServoPorts) {
                    // clone the ports
                    final ServoPort servoPort = ServoPort.clonePort(sp);
                    servoPorts.add(servoPort);
                }
                proxyNode.setServoPorts(servoPorts);
            }

            final List<BacklightPort> sourceBacklightPorts =
                ports.stream().filter(p -> p.getPortType() == LcOutputType.BACKLIGHTPORT).map(p -> (BacklightPort) p)
                    .collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(sourceBacklightPorts)) {
                final List<BacklightPort> backlightPorts = new LinkedList<>();

                for (final BacklightPort bp : sourceBacklightPorts) {
                    // clone the ports
                    final BacklightPort backlightPort = BacklightPort.clonePort(bp);
                    backlightPorts.add(backlightPort);
                }
                proxyNode.setBacklightPorts(backlightPorts);
            }

            final List<LightPort> sourceLightPorts =
                ports.stream().filter(p -> p.getPortType() == LcOutputType.LIGHTPORT).map(p -> (LightPort) p)
                    .collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(sourceLightPorts)) {
                final List<LightPort> lightPorts = new LinkedList<>();

                for (final LightPort lp : sourceLightPorts) {
                    // clone the ports
                    final LightPort lightPort = LightPort.clonePort(lp);
                    lightPorts.add(lightPort);
                }

                proxyNode.setLightPorts(lightPorts);
            }

            final List<SwitchPort> sourceSwitchPorts =
                ports.stream().filter(p -> p.getPortType() == LcOutputType.SWITCHPORT).map(p -> (SwitchPort) p)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(sourceSwitchPorts)) {
                final List<SwitchPort> switchPorts = new LinkedList<>();

                for (final SwitchPort sp : sourceSwitchPorts) {
                    // clone the ports
                    final SwitchPort switchPort = SwitchPort.clonePort(sp);
                    switchPorts.add(switchPort);
                }
                proxyNode.setSwitchPorts(switchPorts);
            }

            final List<SwitchPairPort> sourceSwitchPairPorts =
                ports.stream().filter(p -> p.getPortType() == LcOutputType.SWITCHPAIRPORT).map(p -> (SwitchPairPort) p)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(sourceSwitchPairPorts)) {
                final List<SwitchPairPort> switchPairPorts = new LinkedList<>();

                for (final SwitchPairPort sp : sourceSwitchPairPorts) {
                    // clone the ports
                    final SwitchPairPort switchPairPort = SwitchPairPort.clonePort(sp);
                    switchPairPorts.add(switchPairPort);
                }
                proxyNode.setSwitchPairPorts(switchPairPorts);
            }
        }
    }

    /**
     * Codes a port as two bytes. The type model gives the type byte, then the low byte of the
     * number, so numbers above 255 wrap. The flat model gives the low, then the high byte of a
     * 16-bit number. For example, port 300 gives 0x2C, 0x01 under the flat model, and the type
     * byte followed by 0x2C under the type model. Any model other than type, null included, takes
     * the flat branch.
     */
    private CalnevanPort prepareCalnevanPort(PortModelEnum portModelEnum, LcOutputType lcOutputType, int port) {
        CalnevanPort calnevanPort = null;
        if (portModelEnum == PortModelEnum.type) {
            calnevanPort = new CalnevanPort(new byte[]{lcOutputType.getType(), ByteUtils.getLowByte(port)});
        }
        else {
            calnevanPort = new CalnevanPort(new byte[]{ByteUtils.getLowByte(port), ByteUtils.getHighByte(port)});
        }
        return calnevanPort;
    }

    /**
     * Fills the macro cache when it is empty and sends one macro step response for the requested
     * macro and step number.
     */
    private void processLcMacroGetRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        final LcMacroGetMessage lcMacroGetMessage = (LcMacroGetMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        final int macroNumber = lcMacroGetMessage.getMacroNumber();
        final int stepNumber = lcMacroGetMessage.getStep();

        LOGGER.info("Get the macro for macro id: {}, step: {}", macroNumber, stepNumber);

        // The emptiness check reads the node's macros, and the lookup below reads the proxy node's
        // macros.
        if (CollectionUtils.isEmpty(node.getMacros())) {
            queryAndApplyMacrosToNode(connectionId, proxyNode);
        }

        CalnevanMessage message = null;

        // The macro is matched by id against macroNumber, and the first match wins.
        Macro macro =
            proxyNode.getMacros().stream().filter(m -> m.getId() == macroNumber).findFirst().orElse(null);
        if (macro != null) {
            Function<?> function = macro.getFunction(stepNumber);

            LcMacro lcMacro = null;

            // TODO get the current lcMacro for the given step
            LOGGER.warn("Loading the macro is not implemented yet!");
            if (function instanceof SystemFunction) {

            }
            lcMacro = new LcMacro(macroNumber, stepNumber, 255, 255, 0, 0);
            message =
                responseFactory.createLcMacroResponse(calnevanMessage.getAddr(), 0, macroNumber, stepNumber, lcMacro);
        }
        else {
            // An unknown macro gets the step a known one gets, as its parameters are answered with 255.
            LOGGER.warn("No macro available, macroNumber: {}", macroNumber);
            message = responseFactory.createLcMacroResponse(calnevanMessage.getAddr(), 0, macroNumber, stepNumber,
                new LcMacro(macroNumber, stepNumber, 255, 255, 0, 0));
        }

        LOGGER.info("Publish lcMacroResponse: {}", message);
        distributedHostAdapter.forwardMessageToGuest(proxyNode, message);
    }

    /**
     * Answers one macro parameter as four bytes that each start as 255. Index 1 puts the speed and
     * index 2 the cycle count into byte 0, cut to one byte. Index 3 fills minute, hour and day
     * from the first time start condition. Other indexes, a macro without a time condition and an
     * unknown macro all send the four 255 bytes.
     */
    private void processLcMacroParaGetRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        final LcMacroParaGetMessage lcMacroParaGetMessage = (LcMacroParaGetMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        final int macroNumber = lcMacroParaGetMessage.getMacroNumber();
        final int parameterIndex = lcMacroParaGetMessage.getParameterIndex();

        LOGGER.info("Get the macro parameter for macro id: {}, paramIndex: {}", macroNumber, parameterIndex);

        if (CollectionUtils.isEmpty(node.getMacros())) {
            queryAndApplyMacrosToNode(connectionId, proxyNode);
        }

        CalnevanMessageInterface lcMacroParaResponse = null;

        // Bytes a case does not set stay 255. For example, the speed answer is speed, 255, 255,
        // 255.
        byte[] macroParam =
            new byte[]{
                ByteUtils.getLowByte(255), ByteUtils.getLowByte(255), ByteUtils.getLowByte(255),
                ByteUtils.getLowByte(255)};

        final Macro macro =
            proxyNode.getMacros().stream().filter(m -> m.getId() == macroNumber).findFirst().orElse(null);

        CalnevanMessage message = null;
        if (macro != null) {
            switch (parameterIndex) {
                case 1:
                    int speed = macro.getSpeed();
                    macroParam[0] = ByteUtils.getLowByte(speed);
                    break;
                case 2:
                    int cycles = macro.getCycles();
                    macroParam[0] = ByteUtils.getLowByte(cycles);
                    break;
                case 3:
                    Collection<StartCondition> startConditions = macro.getStartConditions();
                    if (CollectionUtils.isNotEmpty(startConditions)) {
                        // Only the first TimeStartCondition counts, and start conditions of other
                        // kinds are skipped.
                        TimeStartCondition timeStartCondition =
                            startConditions.stream().filter(sc -> sc instanceof TimeStartCondition)
                                .map(sc -> (TimeStartCondition) sc).findFirst().orElse(null);
                        if (timeStartCondition != null) {

                            MacroRepeatDay repeatDay = timeStartCondition.getRepeatDay();
                            MacroRepeatTime repeatTime = timeStartCondition.getRepeatTime();

                            // The Calendar must not be null. A null time throws here, and the
                            // dispatcher reports it as a ProtocolException.
                            Calendar cal = timeStartCondition.getTime();
                            int minute = cal.get(Calendar.MINUTE);
                            int hour = cal.get(Calendar.HOUR_OF_DAY);
                            int day = 0; /* every day */

                            // For example, an HOURLY condition set for 07:30 with no repeat day
                            // sends minute 30, hour 24 and day 0, while a plain 07:30 sends 30, 7,
                            // 0.
                            if (repeatTime != null) {
                                switch (repeatTime) {
                                    case WORKING_HOURLY:
                                        hour = 25;
                                        break;
                                    case HOURLY:
                                        hour = 24;
                                        break;
                                    case MINUTELY:
                                        minute = 60;
                                        break;
                                    case HALF_HOURLY:
                                        minute = 61;
                                        break;
                                    case QUARTER_HOURLY:
                                        minute = 62;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // A repeat day replaces the default day with its getValue.
                            if (repeatDay != null) {
                                day = repeatDay.getValue();
                            }

                            macroParam[0] = ByteUtils.getLowByte(minute);
                            macroParam[1] = ByteUtils.getLowByte(hour);
                            macroParam[2] = ByteUtils.getLowByte(day);
                        }
                    }
                    break;
                default:
                    break;
            }

            message =
                responseFactory.createLcMacroParaResponse(calnevanMessage.getAddr(), 0, macroNumber, parameterIndex,
                    macroParam);
        }
        else {
            LOGGER.warn("No macro available, macroNumber: {}", macroNumber);
            message =
                responseFactory.createLcMacroParaResponse(calnevanMessage.getAddr(), 0, macroNumber, parameterIndex,
                    macroParam);
        }
        LOGGER.info("Publish lcMacroParaResponse: {}", message);
        distributedHostAdapter.forwardMessageToGuest(proxyNode, message);
    }

    /**
     * Replaces the proxy node's macro list with the service result as it is returned.
     */
    private void queryAndApplyMacrosToNode(final String connectionId, final ProxyNode proxyNode) {
        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        List<Macro> macros = switchingNodeService.queryAllMacros(connectionId, nodeAddress);

        LOGGER.info("queryAndApplyMacrosToNode, macros: {}", macros);

        proxyNode.setMacros(macros);
    }

    /**
     * Answers with the cached accessory state, fetching the accessories when the cache is empty.
     * The reply carries the aspect and the bytes total, execute and the low byte of wait. An
     * unknown accessory, or one without a state, gets no reply, only a warning.
     */
    private void processAccessoryGetRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        final AccessoryGetMessage accessoryGetMessage = (AccessoryGetMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        final int accessoryNumber = accessoryGetMessage.getAccessoryNumber();

        LOGGER.info("Get the accessory for accessory id: {}", accessoryNumber);

        if (CollectionUtils.isEmpty(node.getAccessories())) {
            queryAndApplyAccessoriesToNode(connectionId, proxyNode);
        }

        CalnevanMessage message = null;
        // Ids are compared as ints with the requested number, so an accessory with a null id
        // throws in intValue.
        Accessory accessory =
            proxyNode.getAccessories().stream().filter(acc -> acc.getId().intValue() == accessoryNumber).findFirst()
                .orElse(null);
        if (accessory != null && accessory.getAccessoryState() != null) {
            final AccessoryState accessoryState = accessory.getAccessoryState();
            final Integer aspect = accessoryState.getAspect();

            byte[] value =
                new byte[]{
                    accessoryState.getTotal(), accessoryState.getExecute(),
                    ByteUtils.getLowByte(accessoryState.getWait())};
            message =
                responseFactory.createAccessoryStateResponse(calnevanMessage.getAddr(), 0, accessoryNumber, aspect, value);
        }

        if (message != null) {
            LOGGER.info("Publish accessoryResponse: {}", message);
            distributedHostAdapter.forwardMessageToGuest(proxyNode, message);
        }
        else {
            LOGGER.warn("No accessory available with accessory id: {}", accessoryNumber);
        }
    }

    /**
     * Always sends one reply. For a known accessory with a non-empty parameter array, the reply
     * carries that array under paramNumber. Otherwise it carries 255 as the parameter number and
     * paramNumber as the only data value. For example, asking for parameter 3 of unknown accessory
     * 7 sends accessory 7, parameter 255, data [3].
     */
    private void processAccessoryParaGetRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        final AccessoryParaGetMessage accessoryParaGetMessage = (AccessoryParaGetMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        final int accessoryNumber = accessoryParaGetMessage.getAccessoryNumber();
        final int paramNumber = accessoryParaGetMessage.getParaNumber();

        LOGGER.info("Get the accessory parameter for accessory id: {}, paramNumber: {}", accessoryNumber, paramNumber);

        if (CollectionUtils.isEmpty(node.getAccessories())) {
            queryAndApplyAccessoriesToNode(connectionId, proxyNode);
        }
        else {
            LOGGER.info("Use existing accessories: {}", node.getAccessories());
        }

        CalnevanMessage message = null;
        Accessory accessory =
            proxyNode.getAccessories().stream().filter(acc -> acc.getId().intValue() == accessoryNumber).findFirst()
                .orElse(null);
        if (accessory != null) {
            // An array that is null or has no entries takes the fallback reply below.
            int[] accessoryParam = accessory.getParam(paramNumber);

            if (accessoryParam != null && accessoryParam.length > 0) {
                LOGGER
                    .info("Prepare AccessoryParaResponse for accessoryNumber: {}, paramNumber: {}, accessoryParam: {}",
                        accessoryNumber, paramNumber, accessoryParam);
                message =
                    responseFactory.createAccessoryParaResponse(calnevanMessage.getAddr(), 0, accessoryNumber, paramNumber,
                        accessoryParam);
            }
            else {
                LOGGER.warn("No accessory params available for accessoryNumber: {}, paramNumber: {}", accessoryNumber,
                    paramNumber);

            }
        }
        else {
            LOGGER.warn("No accessory available for accessoryNumber: {}", accessoryNumber);
        }

        if (message == null) {
            // send a paramnumber only response event when no params are available
            int[] accessoryParam = new int[]{paramNumber};

            message =
                responseFactory.createAccessoryParaResponse(calnevanMessage.getAddr(), 0, accessoryNumber, 255,
                    accessoryParam);
        }

        LOGGER.info("Publish accessoryParaResponse: {}", message);
        distributedHostAdapter.forwardMessageToGuest(proxyNode, message);
    }

    /**
     * Replaces the proxy node's accessory list with the service result for the node.
     */
    private void queryAndApplyAccessoriesToNode(final String connectionId, final ProxyNode proxyNode) {
        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        List<Accessory> accessories = switchingNodeService.queryAllAccessories(connectionId, nodeAddress);

        LOGGER.info("queryAndApplyAccessoriesToNode, accessories: {}", accessories);

        proxyNode.setAccessories(accessories);
    }

    /**
     * Schedules the matching CommandStationService call on serviceWorker, 5 ms ahead. The six
     * listed states are set, QUERY asks for the current state, and any other state is only logged.
     * No reply is built here.
     */
    private void processCommandStationSetStateRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        final CommandStationSetStateMessage commandStationSetStateMessage =
            (CommandStationSetStateMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);
        final CommandStationState state = commandStationSetStateMessage.getState();

        LOGGER.info("The requested command station state is: {}", state);

        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        switch (state) {
            case OFF:
            case STOP:
            case SOFTSTOP:
            case GO:
            case GO_IGN_WD:
            case PROG:
                // The conversion to CommandStationStatus happens inside the task, after this
                // method has returned, so a conversion failure stays in the task and does not
                // reach the guest request.
                serviceWorker.schedule(() -> {
                    LOGGER.info("Set the new command station state: {}", state);
                    commandStationService.setCommandStationState(connectionId, nodeAddress,
                        CommandStationStatus.valueOf(state));
                }, 5, TimeUnit.MILLISECONDS);
                break;

            case QUERY:
                serviceWorker.schedule(() -> {
                    LOGGER.warn("Query command station state requested");
                    commandStationService.queryCommandStationState(connectionId, nodeAddress);
                }, 5, TimeUnit.MILLISECONDS);
                break;

            default:
                LOGGER.warn("Unprocessed command station state: {}", state);
                break;
        }
    }

    /**
     * Schedules a booster state query 5 ms ahead. Nothing is sent to the guest from here.
     */
    private void processBoosterQueryRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {

        LOGGER.info("Query the booster state.");

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);
        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        serviceWorker.schedule(() -> {
            LOGGER.info("Query the new booster state");
            boosterService.queryBoosterState(connectionId, nodeAddress);
        }, 5, TimeUnit.MILLISECONDS);
    }

    /**
     * Maps BOOST_OFF to OFF and BOOST_ON to ON from the message's type byte, and schedules
     * setBoosterState 5 ms ahead. Only these two types are routed here by the dispatcher.
     */
    private void processBoosterStateRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        BoosterStatus boosterState = null;

        switch (ByteUtils.getInt(calnevanMessage.getType())) {
            case MessageTypes.MSG_BOOST_OFF:
                boosterState = BoosterStatus.OFF;
                break;

            case MessageTypes.MSG_BOOST_ON:
                boosterState = BoosterStatus.ON;
                break;

            default:
                break;
        }
        // A final copy is needed because boosterState is assigned in the switch, and the lambda
        // below may only capture effectively final locals.
        final BoosterStatus boosterStatus = boosterState;

        LOGGER.info("Set the booster state: {}", boosterStatus);

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);
        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        serviceWorker.schedule(() -> {
            boosterService.setBoosterState(connectionId, nodeAddress, boosterStatus);
        }, 5, TimeUnit.MILLISECONDS);
    }

    /**
     * Changes the proxy node's enabled flag only when it differs from the request, so a repeated
     * enable schedules nothing. On enable, NodeService.enable is also scheduled 5 ms ahead. The
     * flag changes at once, so occupancy and booster diagnostic events pass the gate in
     * handleMessageEventFromBus even before the service call runs.
     */
    private void processSysEnableOrDisableRequest(final String connectionId, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node, final boolean enableNode) throws ProtocolException {

        LOGGER.info("Enable/Disable the node: {}, enableNode: {}", node, enableNode);
        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);
        if (enableNode != proxyNode.isEnabled()) {

            proxyNode.setEnabled(enableNode);

            final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

            serviceWorker.schedule(() -> {
                LOGGER.info("Enable the node: {}", node);
                if (enableNode) {
                    nodeService.enable(connectionId, nodeAddress);
                }
                else {
                    // TODO implement disable node?
                }
            }, 5, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Answers a feedback range from the proxy node's feedback ports, fetching them from
     * NodeService on the first request that finds the cache empty. The ports in [beginRange,
     * endRange) are packed one bit each and sent in a single occupancy multiple response with the
     * begin address and the port count.
     */
    private void processFeedbackGetRangeRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        LOGGER.info("Get feedback state, node: {}", node);

        final FeedbackGetRangeMessage feedbackGetRangeMessage = (FeedbackGetRangeMessage) calnevanMessage;

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        final NodeAddress nodeAddress = JsonNodeUtils.prepareNodeAddress(proxyNode);

        if (CollectionUtils.isEmpty(proxyNode.getFeedbackPorts())) {
            LOGGER.info("Get the feedback ports.");

            final List<FeedbackPort> nodeFeedbackPorts = nodeService.queryAllOccupancyPorts(connectionId, nodeAddress);

            final List<FeedbackPort> ports = new ArrayList<>();
            // Each port is copied field by field, with new timestamp and confidence objects, so
            // the cache holds its own FeedbackPort objects and not those the service returned.
            for (final FeedbackPort nodeFeedbackPort : nodeFeedbackPorts) {
                FeedbackPort feedbackPort = new FeedbackPort();
                feedbackPort.setId(nodeFeedbackPort.getId());
                feedbackPort.setEnabled(nodeFeedbackPort.isEnabled());
                feedbackPort.setConfigStatus(nodeFeedbackPort.getConfigStatus());
                feedbackPort.setStatus(nodeFeedbackPort.getStatus());

                FeedbackTimestampData feedbackTimestampData = nodeFeedbackPort.getTimestamp();
                if (feedbackTimestampData != null) {
                    feedbackPort.setTimestamp(new FeedbackTimestampData(feedbackTimestampData.getTimestamp()));
                }
                FeedbackConfidenceData confidenceData = nodeFeedbackPort.getConfidence();
                if (confidenceData != null) {
                    feedbackPort.setConfidence(new FeedbackConfidenceData(confidenceData.isInvalid(),
                        confidenceData.isFreeze(), confidenceData.isNoSignal()));
                }

                ports.add(feedbackPort);
            }
            LOGGER.info("Prepared the feedback ports for the proxyNode: {}", ports);
            proxyNode.setFeedbackPorts(ports);
        }

        final List<FeedbackPort> feedbackPorts = proxyNode.getFeedbackPorts();

        int baseAddress = feedbackGetRangeMessage.getBeginRange();
        int end = feedbackGetRangeMessage.getEndRange();
        // For example, begin 0 and end 10 give feedbackSize 10 and 10 / 8 + 1 = 2 bytes, and a
        // range of 16 gives exactly 2.
        int feedbackSize = feedbackGetRangeMessage.getEndRange() - feedbackGetRangeMessage.getBeginRange();

        byte value = 0;
        int index = 0;
        final int feedbackByteSize = feedbackSize / 8 + (feedbackSize % 8 > 0 ? 1 : 0);
        byte[] feedbackMultiple = new byte[feedbackByteSize];

        // The ports are walked from the top of the range down. Each step shifts the current byte
        // left and fills the low bit, and the byte is written at position - 1, counting from the
        // end of the array. After 8 ports the position moves one byte down. For example, for 0 to
        // 16, ports 15 to 8 fill the last byte with port 8 in bit 0, and ports 7 to 0 fill the
        // first byte with port 0 in bit 0.
        int position = feedbackMultiple.length;
        for (int portNum = end; portNum > baseAddress; portNum--) {

            // shift to higher bit
            value = (byte) ((value & 0xFF) << 1);

            // Loop value portNum stands for port portNum - 1, so end itself is never read. A port
            // missing from the cache counts as 0.
            final FeedbackPort fbp = PortListUtils.findPortByPortNumber(feedbackPorts, portNum - 1);

            byte status = 0;
            if (fbp != null) {
                // The port's status type, passed through getLowByte with the second argument 1, is
                // ORed into the byte after the shift.
                status =
                    ByteUtils.getLowByte(
                        ((FeedbackPortStatus) fbp.getStatus()).getType().getType(),
                        1);
            }
            value |= status;
            // The byte is stored after every port, so a partly filled byte is still written. With
            // 0 to 10, ports 9 to 2 fill the last byte, and ports 1 and 0 end in bits 1 and 0 of
            // the first byte.
            feedbackMultiple[position - 1] = value;
            if (++index > 7) {
                value = 0;
                index = 0;
                position--;
            }
        }

        LOGGER.info("Prepared feedback multiple: {}", ByteUtils.bytesToHex(feedbackMultiple));

        // The response gets the begin address and the port count, not the byte count.
        final CalnevanMessage occupancyMultipleResponse =
            responseFactory.createOccupancyMultipleResponse(calnevanMessage.getAddr(), 0, baseAddress, feedbackSize,
                feedbackMultiple);
        LOGGER.info("Publish occupancyMultipleResponse: {}", occupancyMultipleResponse);
        distributedHostAdapter.forwardMessageToGuest(proxyNode, occupancyMultipleResponse);
    }

    /**
     * Answers from the proxy node's group confidence without any fetch. The invalid, freeze and no
     * signal counters go straight into the response.
     */
    private void processFeedbackGetConfidenceRequest(final String connectionId,
        final HostAdapter<CalnevanMessageInterface> distributedHostAdapter, final CalnevanMessageInterface calnevanMessage,
        final NodeInterface node) throws ProtocolException {
        LOGGER.info("Get feedback confidence, node: {}", node);

        final ProxyNode proxyNode = ProxyNode.getProxyNode(node);

        final FeedbackConfidenceStatus feedbackConfidenceStatus = proxyNode.getFeedbackPortGroupConfidence();

        int invalid = feedbackConfidenceStatus.getInvalid();
        int freeze = feedbackConfidenceStatus.getFreeze();
        int noSignal = feedbackConfidenceStatus.getNoSignal();

        final CalnevanMessage occupancyConfidenceResponse =
            responseFactory.createOccupancyConfidenceResponse(calnevanMessage.getAddr(), 0, invalid, freeze, noSignal);
        LOGGER.info("Publish occupancyConfidenceResponse: {}", occupancyConfidenceResponse);
        distributedHostAdapter.forwardMessageToGuest(proxyNode, occupancyConfidenceResponse);
    }

    private void processFeedbackAddressGetRangeRequest(final String connectionId,
        final CalnevanMessageInterface calnevanMessage, final NodeInterface node) {
        LOGGER.info("Get feedback addresses, node: {}", node);

        // TODO implement
    }
}
