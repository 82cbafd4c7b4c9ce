/*
 * Takes the accessory mapping CVs in processVendorData before the base would store them as plain
 * CVs, keeping the mappings as a set of CV names in the order they were added. start subscribes
 * each guest request event of the panel through subscribe. It looks up the target by the event's
 * address in the registry, builds the guest message with the target's unique id through a
 * GuestRequestFactory, and sends its type and data as this node's own message. The host's guest
 * answers reach processNodeRequest, which decodes and logs them; a decode failure is logged rather
 * than thrown.
 */
package org.calnevan.wizard.simulation;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.bushe.swing.event.EventSubscriber;
import org.calnevan.jbidibc.messages.enums.BoosterState;
import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanGuestMessage;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.GuestRequestSendMessage;
import org.calnevan.jbidibc.messages.message.GuestRequestSubscribeMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseNotifyMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSentMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSubscriptionCountMessage;
import org.calnevan.jbidibc.messages.message.GuestResponseSubscriptionMessage;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.simulation.SimulatorNode;
import org.calnevan.jbidibc.simulation.SimulatorRegistry;
import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;
import org.calnevan.jbidibc.simulation.events.AbstractGuestRequestEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendAccessoryAspectEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendBoosterSetStateEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendCsSetStateEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendNodeTabGetAllEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendNodeTabGetNextEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendSysGetMagicEvent;
import org.calnevan.jbidibc.simulation.events.GuestSubscribeEvent;

/**
 * The simulated ReadyXP node, with 8 accessories and 8 switch outputs. It keeps a table of accessory mappings, each
 * a vendor CV named "AME &lt;unique id&gt; &lt;accessory&gt; &lt;aspect&gt; &lt;DCC accessory address&gt; &lt;DCC
 * aspect&gt;": writing "1" adds the mapping, writing "" deletes it, both answered with the CV as the table holds it ("1" or ""). Reading "AMR *" answers the
 * number of mappings, then each mapping; writing "AMR *" with "" deletes all and is answered with "".
 * It is a guest node too: the guest request events of its panel make it send guest requests to the host for the node
 * of the event's address (by its unique id), and it logs the answers of the host.
 */
@CalnevanNodeSimulator(vid = "13", pid = "128")
public class ReadyXPSimulator extends AbstractSimulator {

    private static final String MAPPING_RANGE = "AMR *";

    private static final String MAPPING_ENTRY = "AME ";

    /**
     * The whole CV name is the key, so writing the same name twice keeps one mapping. Insertion
     * order decides the order of the AMR read.
     */
    private final Set<String> accessoryMappings = new LinkedHashSet<>();

    /**
     * Needed when an event arrives, to find the target node.
     */
    private SimulatorRegistry registry;

    public ReadyXPSimulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "ReadyXP");
        addFeature(FeatureEnum.FEATURE_ACCESSORY_COUNT.getNumber(), 8);
        addFeature(FeatureEnum.FEATURE_CTRL_SWITCH_COUNT.getNumber(), 8);
    }

    @Override
    protected boolean processVendorData(String name, String value) {
        if (MAPPING_RANGE.equals(name)) {
            if (value == null) {
                // A read answers the count first, then each mapping with "1"; two mappings give
                // three answers: "2" and then each name.
                sendVendorData(name, Integer.toString(accessoryMappings.size()));
                accessoryMappings.forEach(mapping -> sendVendorData(mapping, "1"));
            }
            else if (value.isEmpty()) {
                accessoryMappings.clear();
                sendVendorData(name, "");
            }
            else {
                // A non-empty write to the range changes nothing and is answered with the count.
                sendVendorData(name, Integer.toString(accessoryMappings.size()));
            }
            return true;
        }
        if (name.startsWith(MAPPING_ENTRY)) {
            // The name is not parsed: "" deletes, any non-empty value adds (not only "1"), and
            // null only reads.
            if (value != null && value.isEmpty()) {
                accessoryMappings.remove(name);
            }
            else if (value != null) {
                accessoryMappings.add(name);
            }
            // The answer shows whether the set holds the name after the change.
            sendVendorData(name, accessoryMappings.contains(name) ? "1" : "");
            return true;
        }
        // Any other name is left to the base as a plain CV.
        return false;
    }

    @Override
    public void start(SimulatorRegistry registry, Consumer<CalnevanMessageInterface> sender) {
        super.start(registry, sender);
        this.registry = registry;
        // Subscriptions are built as their own message type; the other events wrap a request
        // through sendRequest.
        subscribe(GuestSubscribeEvent.class, (event, uniqueId) -> new GuestRequestSubscribeMessage(getAddr(), 0,
            TargetModeEnum.CALNEVAN_TARGET_MODE_UID, uniqueId, event.getMessageClass().getTypeValue()));
        subscribe(GuestRequestSendCsSetStateEvent.class, (event, uniqueId) -> sendRequest(uniqueId,
            MessageTypes.MSG_CS_SET_STATE, event.getCommandStationState().getType()));
        subscribe(GuestRequestSendBoosterSetStateEvent.class, (event, uniqueId) -> sendRequest(uniqueId,
            event.getBoosterState() == BoosterState.ON ? MessageTypes.MSG_BOOST_ON : MessageTypes.MSG_BOOST_OFF));
        subscribe(GuestRequestSendAccessoryAspectEvent.class, (event, uniqueId) -> sendRequest(uniqueId,
            MessageTypes.MSG_ACCESSORY_SET, (byte) event.getAccessoryNumber(), (byte) event.getAspect()));
        subscribe(GuestRequestSendSysGetMagicEvent.class,
            (event, uniqueId) -> sendRequest(uniqueId, MessageTypes.MSG_SYS_GET_MAGIC));
        subscribe(GuestRequestSendNodeTabGetAllEvent.class,
            (event, uniqueId) -> sendRequest(uniqueId, MessageTypes.MSG_NODETAB_GETALL));
        subscribe(GuestRequestSendNodeTabGetNextEvent.class,
            (event, uniqueId) -> sendRequest(uniqueId, MessageTypes.MSG_NODETAB_GETNEXT));
    }

    /**
     * @param request
     *            makes the guest request of the event for the target's unique id (5 bytes)
     */
    private <E extends AbstractGuestRequestEvent> void subscribe(Class<E> eventClass,
        GuestRequestFactory<E> request) {
        EventSubscriber<E> subscriber = event -> {
            // The target must be registered under the event's formatted address, or the event is
            // dropped with a warning.
            SimulatorNode target = registry.getSimulator(NodeUtils.formatAddress(event.getTargetNodeAddress()));
            if (target == null) {
                LOGGER.warn("No node with the address of the guest request: {}", event);
                return;
            }
            // The target's unique id is converted to the target-mode form before the factory gets
            // it.
            CalnevanGuestMessage message = request.create(event, NodeUtils.getTargetModeUniqueId(target.getUniqueId()));
            LOGGER.info("Send the guest request: {}", message);
            // Only the type and data are taken from the message. send adds this node's address and
            // its next sequence number, so the 0 the message was built with is not sent.
            send(ByteUtils.getInt(message.getType()), message.getData());
        };
        subscribeEvent(eventClass, subscriber);
    }

    private GuestRequestSendMessage sendRequest(byte[] targetUniqueId, int type, byte... data) {
        // The wrapped content is the request's type byte followed by its data.
        byte[] wrappedContent = new byte[1 + data.length];
        wrappedContent[0] = (byte) type;
        System.arraycopy(data, 0, wrappedContent, 1, data.length);
        return new GuestRequestSendMessage(getAddr(), 0, TargetModeEnum.CALNEVAN_TARGET_MODE_UID, targetUniqueId,
            wrappedContent);
    }

    @Override
    protected void processNodeRequest(CalnevanMessageInterface request) {
        // The answer constructors can throw ProtocolException on data they cannot decode.
        try {
            switch (ByteUtils.getInt(request.getType())) {
                case MessageTypes.MSG_GUEST_RESP_SUBSCRIPTION_COUNT:
                    GuestResponseSubscriptionCountMessage count = new GuestResponseSubscriptionCountMessage(
                        request.getAddr(), request.getNum(), request.getData());
                    LOGGER.info("Guest answer, subscription count: {}, result: {}", count.getNodeCount(),
                        count.getResult());
                    break;
                case MessageTypes.MSG_GUEST_RESP_SUBSCRIPTION:
                    GuestResponseSubscriptionMessage subscription =
                        new GuestResponseSubscriptionMessage(request.getAddr(), request.getNum(), request.getData());
                    LOGGER.info("Guest answer, subscription of node {}: {}, result: {}",
                        ByteUtils.convertUniqueIdToString(subscription.getTargetUniqueId()),
                        subscription.getSubscription(), subscription.getResult());
                    break;
                case MessageTypes.MSG_GUEST_RESP_SENT:
                    GuestResponseSentMessage sent =
                        new GuestResponseSentMessage(request.getAddr(), request.getNum(), request.getData());
                    LOGGER.info("Guest answer, request {} sent, result: {}", sent.getAckSequence(), sent.getResult());
                    break;
                case MessageTypes.MSG_GUEST_RESP_NOTIFY:
                    GuestResponseNotifyMessage notify =
                        new GuestResponseNotifyMessage(request.getAddr(), request.getNum(), request.getData());
                    LOGGER.info("Guest notify from node {}: message type {}, data {}",
                        ByteUtils.convertUniqueIdToString(notify.getTargetUniqueId()), notify.getWrappedType(),
                        ByteUtils.bytesToHex(notify.getWrappedData()));
                    break;
                default:
                    // Any other type goes to the base, which logs it as unsupported.
                    super.processNodeRequest(request);
                    break;
            }
        }
        catch (ProtocolException ex) {
            LOGGER.warn("Decode the guest answer failed: {}", request, ex);
        }
    }

    /**
     * Makes the guest request of an event.
     */
    private interface GuestRequestFactory<E> {
        /**
         * Receives the event and the target's unique id in target-mode form, and builds the guest
         * message to send.
         */
        CalnevanGuestMessage create(E event, byte[] targetUniqueId);
    }
}
