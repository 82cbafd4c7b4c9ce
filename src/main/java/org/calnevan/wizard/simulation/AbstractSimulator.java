/*
 * Simulates the answers every node gives on the bus. processRequest dispatches each request by its
 * type to a handler, which updates the node's in-memory state and answers through the sender
 * handed over in start; types it does not know go to processNodeRequest, which subclasses
 * override. That state covers features, strings, CVs, accessory aspects, and port states and
 * configurations. Subclasses add their features in the constructor, and the port and accessory
 * counts come from those features. start must come before any request, because send uses its
 * sender. Port status and configuration changes are also published on the EventBus for the panel,
 * which reads the concurrent maps from its own thread.
 */
package org.calnevan.wizard.simulation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.LcConfigX;
import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.message.CalnevanMessage;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.port.PortConfigValue;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.simulation.SimulatorNode;
import org.calnevan.jbidibc.simulation.SimulatorRegistry;
import org.calnevan.wizard.model.ports.GenericPort;
import org.calnevan.wizard.model.ports.InputPort;
import org.calnevan.wizard.model.ports.SwitchPort;
import org.calnevan.wizard.model.status.InputPortStatus;
import org.calnevan.wizard.model.status.SwitchPortStatus;
import org.calnevan.wizard.simulation.events.InputPortStatusEvent;
import org.calnevan.wizard.simulation.events.PortConfigEvent;
import org.calnevan.wizard.simulation.events.SwitchPortStatusEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simulated node that answers the requests every node knows: its magic, versions and packet capacity, its features
 * (read and write), its strings (the product name and the ones written), the reading and writing of its configuration
 * variables (CVs, by name) and, if it has the features of their counts, its accessories (two aspects each) and switch
 * ports (off at the start). Setting an accessory switches the switch port of the same number to the aspect. The status
 * of its input and switch ports is published on the EventBus when it changes and when it is queried, and so is the
 * configuration of a port (whether it is still of its type) when it is configured.
 */
public abstract class AbstractSimulator implements SimulatorNode {
    /**
     * Created with getClass(), so each subclass logs under its own class name.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /** the magic of the simulated firmware, protocol 0.8, messages up to 64 bytes */
    private static final int MAGIC = 0xAFFE;

    /**
     * The firmware version of the simulated nodes: major, minor, micro.
     */
    private static final byte[] SOFTWARE_VERSION = { 1, 0, 0 };

    /**
     * The bus address bytes, returned as given. They go into every sent message and, formatted,
     * into every published event.
     */
    private final byte[] addr;

    private final long uniqueId;

    /**
     * Every accessory has aspects 0 and 1. setAccessoryAspect rejects any aspect of 2 or more, and
     * sendAccessoryState reports this count.
     */
    private static final int ACCESSORY_ASPECTS = 2;

    /**
     * Sent as the execution state byte when setting an accessory fails; subclasses send it too.
     */
    protected static final int EXECUTION_ERROR = 0x80;

    /**
     * Kept in the order addFeature was called, which is the order GETNEXT answers in. FEATURE_SET
     * replaces an entry in place and never adds a new number.
     */
    private final List<Feature> features = new ArrayList<>();

    // by namespace * 256 + index
    private final Map<Integer, String> strings = new HashMap<>();

    // the active aspect by accessory number (set on the bus thread, read by the panel too)
    private final Map<Integer, Integer> accessoryAspects = new ConcurrentHashMap<>();

    // the execution state of the last set by accessory number, which a query answers
    private final Map<Integer, Integer> accessoryExecutionStates = new ConcurrentHashMap<>();

    // the status by switch port number (set on the bus thread, read by the panel too)
    private final Map<Integer, Byte> switchPortStates = new ConcurrentHashMap<>();

    // the status by input port number (1: on; set by the panel, read on the bus thread too)
    private final Map<Integer, Byte> inputPortStates = new ConcurrentHashMap<>();

    // the configuration by port type code * 256 + port number (set on the bus thread, read by the panel too)
    private final Map<Integer, Map<Byte, PortConfigValue<?>>> portConfigs = new ConcurrentHashMap<>();

    /**
     * Plain CVs by name, written by MSG_VENDOR_SET unless processVendorData takes the name. A name
     * never written reads as "".
     */
    private final Map<String, String> configVariables = new HashMap<>();

    /**
     * Null until start, so every send needs start to have been called first.
     */
    private Consumer<CalnevanMessageInterface> sender;

    /**
     * The GETNEXT cursor into features, reset to 0 by GETALL.
     */
    private int featureIndex;

    /**
     * Numbers each outgoing message from 0 upward. It is atomic because subclasses also send from
     * a scheduler thread and from event handlers.
     */
    private final AtomicInteger sendNum = new AtomicInteger();

    /**
     * One undo action per subscribeEvent call, run by stop.
     */
    private final List<Runnable> unsubscribers = new ArrayList<>();

    protected AbstractSimulator(byte[] addr, long uniqueId, String productName) {
        this.addr = addr;
        this.uniqueId = uniqueId;
        // Key 0 is namespace 0, index 0, the slot a string read of the product name uses.
        strings.put(0, productName);
    }

    @Override
    public byte[] getAddr() {
        return addr;
    }

    @Override
    public long getUniqueId() {
        return uniqueId;
    }

    protected void addFeature(int number, int value) {
        features.add(new Feature(number, value));
    }

    @Override
    public Feature getFeature(int number) {
        // Linear search that returns the first entry of that number. It returns null when the
        // number is absent, which getCount reads as a count of 0.
        return features.stream().filter(feature -> feature.getType() == number).findFirst().orElse(null);
    }

    @Override
    public void start(SimulatorRegistry registry, Consumer<CalnevanMessageInterface> sender) {
        // The registry is not kept here; subclasses that need it store it themselves.
        this.sender = sender;
    }

    /**
     * Subscribes the subscriber to the events of the class until the node stops.
     */
    protected <E> void subscribeEvent(Class<E> eventClass, EventSubscriber<E> subscriber) {
        // A strong subscription keeps a lambda subscriber alive even though nothing else
        // references it, so only the recorded unsubscribe releases it.
        EventBus.subscribeStrongly(eventClass, subscriber);
        unsubscribers.add(() -> EventBus.unsubscribe(eventClass, subscriber));
    }

    @Override
    public void stop() {
        // Clearing after running makes a second stop do nothing.
        unsubscribers.forEach(Runnable::run);
        unsubscribers.clear();
    }

    @Override
    public void processRequest(CalnevanMessageInterface request) {
        LOGGER.debug("Process the request: {}", request);
        byte[] data = request.getData();
        // The type byte is read as an unsigned int, so type codes above 127 still match their
        // cases.
        switch (ByteUtils.getInt(request.getType())) {
            case MessageTypes.MSG_SYS_GET_MAGIC:
                // The magic is sent low byte first, then high byte.
                send(MessageTypes.MSG_SYS_MAGIC, (byte) MAGIC, (byte) (MAGIC >> 8));
                break;
            case MessageTypes.MSG_SYS_GET_P_VERSION:
                send(MessageTypes.MSG_SYS_P_VERSION, (byte) 8, (byte) 0);
                break;
            case MessageTypes.MSG_GET_PKT_CAPACITY:
                send(MessageTypes.MSG_PKT_CAPACITY, (byte) 64);
                break;
            case MessageTypes.MSG_FEATURE_GETALL:
                // GETALL resets the cursor and answers the count; the client then sends GETNEXT
                // once per feature.
                featureIndex = 0;
                send(MessageTypes.MSG_FEATURE_COUNT, (byte) features.size());
                break;
            case MessageTypes.MSG_FEATURE_GETNEXT:
                // Past the last feature, each further GETNEXT answers FEATURE_NA with 255.
                if (featureIndex < features.size()) {
                    Feature feature = features.get(featureIndex++);
                    send(MessageTypes.MSG_FEATURE, (byte) feature.getType(), (byte) feature.getValue());
                }
                else {
                    send(MessageTypes.MSG_FEATURE_NA, (byte) 255);
                }
                break;
            case MessageTypes.MSG_FEATURE_SET:
                // data[0] is the feature number and data[1] the value. An existing feature is
                // replaced at the same list position, and the raw bytes are echoed as
                // confirmation.
                Feature current = getFeature(data[0] & 0xFF);
                if (current != null) {
                    features.set(features.indexOf(current), new Feature(data[0] & 0xFF, data[1] & 0xFF));
                    send(MessageTypes.MSG_FEATURE, data[0], data[1]);
                }
                else {
                    send(MessageTypes.MSG_FEATURE_NA, data[0]);
                }
                break;
            case MessageTypes.MSG_STRING_SET:
                // The key is namespace * 256 + index; for example, namespace 1, index 2 gives 258.
                // The text's length byte is at data[2] and its characters start at data[3]. The
                // answer echoes what is now stored.
                strings.put((data[0] & 0xFF) * 256 + (data[1] & 0xFF), readText(data, 2));
                sendString(data);
                break;
            case MessageTypes.MSG_STRING_GET:
                // namespace 0, index 0 is the product name; a string never written is empty
                sendString(data);
                break;
            case MessageTypes.MSG_ACCESSORY_SET:
                // Both the accessory number and the aspect are read unsigned, so 200 stays 200 and
                // fails the count check instead of turning negative.
                setAccessoryAspect(data[0] & 0xFF, data[1] & 0xFF);
                break;
            case MessageTypes.MSG_ACCESSORY_GET:
                // Answers the execution state of the last set, which is 0 when the accessory was
                // never set or the last set succeeded.
                sendAccessoryState(data[0] & 0xFF, accessoryExecutionStates.getOrDefault(data[0] & 0xFF, 0), 0);
                break;
            case MessageTypes.MSG_LC_OUTPUT:
                // data[0] is the port type, data[1] the port number and data[2] the status. The
                // call goes through the overridable method, so subclasses can take other port
                // types.
                setSwitchPortStatus(data[0], data[1] & 0xFF, data[2]);
                break;
            case MessageTypes.MSG_LC_PORT_QUERY_ALL:
                // Sends one LC_STAT per switch port, then one per input port, with ports never set
                // reported as 0. The final LC_NA 255 255 marks the end of the list.
                for (int port = 0; port < getCount(FeatureEnum.FEATURE_CTRL_SWITCH_COUNT); port++) {
                    send(MessageTypes.MSG_LC_STAT, LcOutputType.SWITCHPORT.getType(), (byte) port,
                        switchPortStates.getOrDefault(port, (byte) 0));
                }
                for (int port = 0; port < getCount(FeatureEnum.FEATURE_CTRL_INPUT_COUNT); port++) {
                    send(MessageTypes.MSG_LC_STAT, LcOutputType.INPUTPORT.getType(), (byte) port,
                        inputPortStates.getOrDefault(port, (byte) 0));
                }
                send(MessageTypes.MSG_LC_NA, (byte) 255, (byte) 255);
                break;
            case MessageTypes.MSG_LC_CONFIGX_SET:
                setPortConfig(data);
                break;
            case MessageTypes.MSG_SYS_GET_SW_VERSION:
                send(MessageTypes.MSG_SYS_SW_VERSION, SOFTWARE_VERSION);
                break;
            case MessageTypes.MSG_VENDOR_SET:
                // In VENDOR_SET the name's length byte is at index 0 and the value's length byte
                // follows the name. For example, data 2,'A','B',1,'1' has the name "AB" and the
                // value length at index 3. The subclass gets the first chance; only a name it
                // declines is stored and echoed.
                String name = readText(data, 0);
                if (!processVendorData(name, readText(data, 1 + data[0]))) {
                    configVariables.put(name, readText(data, 1 + data[0]));
                    sendConfigVariable(name);
                }
                break;
            case MessageTypes.MSG_VENDOR_GET:
                // A null value tells processVendorData this is a read.
                if (!processVendorData(readText(data, 0), null)) {
                    sendConfigVariable(readText(data, 0));
                }
                break;
            default:
                processNodeRequest(request);
                break;
        }
    }

    /**
     * Handles the requests that only some nodes know.
     */
    protected void processNodeRequest(CalnevanMessageInterface request) {
        // Subclasses pass any type they do not know to this method through super.
        LOGGER.warn("The request is not supported by the simulator: {}", request);
    }

    private void sendString(byte[] request) {
        // An unwritten key answers with length 0 and no text. The answer is namespace, index,
        // length, then the ASCII text.
        byte[] text = strings.getOrDefault((request[0] & 0xFF) * 256 + (request[1] & 0xFF), "")
            .getBytes(StandardCharsets.US_ASCII);
        send(MessageTypes.MSG_STRING, concat(new byte[] { request[0], request[1], (byte) text.length }, text));
    }

    /**
     * A missing count feature counts as 0, so the node has no such ports or accessories and the
     * query loops send nothing.
     */
    private int getCount(FeatureEnum countFeature) {
        Feature count = getFeature(countFeature.getNumber());
        return count != null ? count.getValue() : 0;
    }

    /**
     * Sets the switch port and answers its status; a port the node does not have is answered not available.
     */
    protected void setSwitchPortStatus(byte portType, int portNumber, byte status) {
        // Only switch ports are taken here, and only below the count; a count of 8 allows ports 0
        // to 7. The status byte is stored raw.
        if (portType == LcOutputType.SWITCHPORT.getType()
            && portNumber < getCount(FeatureEnum.FEATURE_CTRL_SWITCH_COUNT)) {
            switchPortStates.put(portNumber, status);
            send(MessageTypes.MSG_LC_STAT, portType, (byte) portNumber, status);
            // Published after the answer is sent. publishSwitchPortStatus reports OFF only for a
            // status of 0.
            publishSwitchPortStatus(portNumber);
        }
        else {
            send(MessageTypes.MSG_LC_NA, portType, (byte) portNumber);
        }
    }

    /**
     * @return the number of ports of the type that the node has
     */
    protected int getPortCount(LcOutputType portType) {
        // Any other type counts 0, so setPortConfig answers it with NA unless a subclass overrides
        // this method.
        return portType == LcOutputType.SWITCHPORT ? getCount(FeatureEnum.FEATURE_CTRL_SWITCH_COUNT)
            : portType == LcOutputType.INPUTPORT ? getCount(FeatureEnum.FEATURE_CTRL_INPUT_COUNT) : 0;
    }

    /**
     * Keeps the configuration of the port (the value of {@link GenericPort#PCFG_PORT_TYPE} is the type the port has
     * now) and answers it; a port the node does not have is answered not available.
     */
    protected void setPortConfig(byte[] data) {
        // The port type and number are read from the type model of the encoded port.
        LcConfigX lcConfigX = LcConfigX.decode(data);
        LcOutputType portType = lcConfigX.getOutputType(PortModelEnum.type);
        int portNumber = lcConfigX.getOutputNumber(PortModelEnum.type);
        // An unknown type or an out-of-range number answers NA with the first two request bytes as
        // sent.
        if (portType == null || portNumber >= getPortCount(portType)) {
            send(MessageTypes.MSG_LC_NA, data[0], data[1]);
            return;
        }
        // The key is type * 256 + number. putAll overwrites only the keys sent and keeps earlier
        // ones, so the configuration builds up over several sets.
        Map<Byte, PortConfigValue<?>> portConfig =
            portConfigs.computeIfAbsent(portType.getType() * 256 + portNumber, key -> new LinkedHashMap<>());
        portConfig.putAll(lcConfigX.getPortConfig());
        LOGGER.info("Port {} {} configured: {}", portType, portNumber, portConfig);
        publishPortConfig(portType, portNumber);
        // Answers with the whole stored configuration of the port, not just the part this request
        // sent.
        send(MessageTypes.MSG_LC_CONFIGX, LcConfigX.getCodedPortConfig(null,
            new LcConfigX(new CalnevanPort(new byte[] { portType.getType(), (byte) portNumber }), portConfig),
            PortModelEnum.type));
    }

    /**
     * Sets the aspect of the accessory and answers the state; an aspect the accessory does not have is an error, which
     * the accessory keeps as its execution state until the next set.
     */
    protected void setAccessoryAspect(int accessoryNumber, int aspect) {
        // Both checks must pass; with 8 accessories, accessory 3 aspect 1 succeeds, while aspect 2
        // or accessory 8 fails.
        if (accessoryNumber < getCount(FeatureEnum.FEATURE_ACCESSORY_COUNT) && aspect < ACCESSORY_ASPECTS) {
            accessoryAspects.put(accessoryNumber, aspect);
            // A successful set clears an earlier error for a later ACCESSORY_GET.
            accessoryExecutionStates.put(accessoryNumber, 0);
            LOGGER.info("Accessory {} switched to aspect {}.", accessoryNumber, aspect);
            sendAccessoryState(accessoryNumber, 0, 0);
            // Mirrors the aspect onto the switch port of the same number, if the node has one.
            // That port answers its own LC_STAT and publishes: aspect 0 shows as OFF and aspect 1
            // as ON.
            if (accessoryNumber < getCount(FeatureEnum.FEATURE_CTRL_SWITCH_COUNT)) {
                setSwitchPortStatus(LcOutputType.SWITCHPORT.getType(), accessoryNumber, (byte) aspect);
            }
        }
        else {
            // The error is recorded even for an accessory number beyond the count.
            // sendAccessoryState then answers that accessory without an aspect.
            accessoryExecutionStates.put(accessoryNumber, EXECUTION_ERROR);
            sendAccessoryState(accessoryNumber, EXECUTION_ERROR, 0);
        }
    }

    /**
     * Sets the input port and reports its status like a node: an input port status message on the bus.
     */
    protected void setInputPortStatus(int portNumber, InputPortStatus status) {
        // Stored as the ordinal, and turned back through values() when published, so the constant
        // order of InputPortStatus is the stored code. No count check is made here.
        inputPortStates.put(portNumber, (byte) status.ordinal());
        LOGGER.info("Input port {} changed to {}.", portNumber, status);
        send(MessageTypes.MSG_LC_STAT, LcOutputType.INPUTPORT.getType(), (byte) portNumber, (byte) status.ordinal());
        publishInputPortStatus(portNumber);
    }

    @Override
    public void queryStatus(Class<?> portClass) {
        // Only publishes on the EventBus; nothing is sent on the bus. Each port's status goes out
        // together with its configuration check.
        if (InputPort.class.equals(portClass)) {
            for (int port = 0; port < getCount(FeatureEnum.FEATURE_CTRL_INPUT_COUNT); port++) {
                publishInputPortStatus(port);
                publishPortConfig(LcOutputType.INPUTPORT, port);
            }
        }
        else if (SwitchPort.class.equals(portClass)) {
            for (int port = 0; port < getCount(FeatureEnum.FEATURE_CTRL_SWITCH_COUNT); port++) {
                publishSwitchPortStatus(port);
                publishPortConfig(LcOutputType.SWITCHPORT, port);
            }
        }
        else {
            LOGGER.info("The simulator keeps no status of the ports: {}", portClass.getSimpleName());
        }
    }

    private void publishInputPortStatus(int portNumber) {
        // A port never set reads as 0, the first InputPortStatus constant.
        EventBus.publish(new InputPortStatusEvent(NodeUtils.formatAddress(addr), portNumber,
            InputPortStatus.values()[inputPortStates.getOrDefault(portNumber, (byte) 0)]));
    }

    private void publishSwitchPortStatus(int portNumber) {
        // Any non-zero status, including a mirrored aspect 1, is published as ON.
        EventBus.publish(new SwitchPortStatusEvent(NodeUtils.formatAddress(addr), portNumber,
            switchPortStates.getOrDefault(portNumber, (byte) 0) == 0 ? SwitchPortStatus.OFF : SwitchPortStatus.ON));
    }

    /**
     * Publishes whether a configured port is still of its type; a port never configured is left out.
     */
    private void publishPortConfig(LcOutputType portType, int portNumber) {
        // Uses get rather than computeIfAbsent, so a query never creates a configuration.
        Map<Byte, PortConfigValue<?>> portConfig = portConfigs.get(portType.getType() * 256 + portNumber);
        if (portConfig != null) {
            PortConfigValue<?> currentType = portConfig.get(GenericPort.PCFG_PORT_TYPE);
            // The result is false only when the configuration asks for another type. The entry
            // stays under the old type's key, so the port still counts as its old type here.
            EventBus.publish(new PortConfigEvent(NodeUtils.formatAddress(addr), portNumber, portType,
                currentType == null || currentType.getValue().byteValue() == portType.getType()));
        }
    }

    /**
     * Sends the state of the accessory: number, aspect, aspect count, execution state, wait time (the error code if the
     * execution state is an error). An accessory the node does not have is an error without aspect.
     */
    protected void sendAccessoryState(int accessoryNumber, int execute, int wait) {
        // A known accessory answers its stored aspect (0 if never set), the aspect count 2, and
        // the execution state and wait passed in.
        if (accessoryNumber < getCount(FeatureEnum.FEATURE_ACCESSORY_COUNT)) {
            send(MessageTypes.MSG_ACCESSORY_STATE, (byte) accessoryNumber,
                (byte) accessoryAspects.getOrDefault(accessoryNumber, 0).intValue(), (byte) ACCESSORY_ASPECTS,
                (byte) execute, (byte) wait);
        }
        else {
            // An unknown accessory always answers aspect 255, count 0 and the error, whatever
            // execute was passed.
            send(MessageTypes.MSG_ACCESSORY_STATE, (byte) accessoryNumber, (byte) 255, (byte) 0,
                (byte) EXECUTION_ERROR, (byte) 0);
        }
    }

    /**
     * Handles the reading ({@code value} null) or writing of the CVs that only some nodes know.
     *
     * @return {@code true} if the node answered the CV, {@code false} to keep it as a plain CV
     */
    protected boolean processVendorData(String name, String value) {
        // The default declines every name, so all CVs are stored as plain CVs.
        return false;
    }

    private void sendConfigVariable(String name) {
        sendVendorData(name, configVariables.getOrDefault(name, ""));
    }

    /**
     * Sends the CV with the value as the answer of the node.
     */
    protected void sendVendorData(String name, String text) {
        // The answer is the name's length, the name, the value's length, then the value, all
        // ASCII.
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] value = text.getBytes(StandardCharsets.US_ASCII);
        send(MessageTypes.MSG_VENDOR,
            concat(new byte[] { (byte) nameBytes.length }, nameBytes, new byte[] { (byte) value.length }, value));
    }

    /**
     * @return the text whose length byte is at the offset
     */
    private static String readText(byte[] data, int offset) {
        // Reads data[offset] characters starting just after the length byte.
        return new String(data, offset + 1, data[offset], StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        // Joins the parts in argument order, copying into a new array for each part.
        byte[] result = new byte[0];
        for (byte[] part : parts) {
            byte[] joined = new byte[result.length + part.length];
            System.arraycopy(result, 0, joined, 0, result.length);
            System.arraycopy(part, 0, joined, result.length, part.length);
            result = joined;
        }
        return result;
    }

    protected void send(int type, byte... data) {
        // Each message takes the next sequence number.
        sender.accept(new CalnevanMessage(addr, sendNum.getAndIncrement(), type, data));
    }
}
