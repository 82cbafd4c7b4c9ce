// Stands in for the protocol library's CalnevanRequestFactory: decodes received messages into the message classes of
// their types (other types stay CalnevanMessage) and builds the answers of a node, which the host passes on to guests.
package org.calnevan.jbidibc.messages.message;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.DriveState;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.ProtocolVersion;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.StringData;
import org.calnevan.jbidibc.messages.enums.BoosterState;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.DriveAcknowledge;
import org.calnevan.jbidibc.messages.enums.IdentifyState;
import org.calnevan.jbidibc.messages.enums.SysErrorEnum;
import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.utils.ByteUtils;

public class CalnevanRequestFactory extends RequestFactory {

    /**
     * Decodes the address, number and data of a message into its message class.
     */
    protected interface MessageDecoder {
        CalnevanMessageInterface decode(byte[] addr, int num, byte[] data) throws ProtocolException;
    }

    private final Map<Integer, MessageDecoder> decoders = new HashMap<>();

    private final CalnevanResponseFactory responses = new CalnevanResponseFactory();

    public CalnevanRequestFactory() {
        addDecoder(MessageTypes.MSG_SYS_PING, SysPingMessage::new);
        addDecoder(MessageTypes.MSG_SYS_IDENTIFY, SysIdentifyMessage::new);
        addDecoder(MessageTypes.MSG_NODETAB_GETALL, NodeTabGetAllMessage::new);
        addDecoder(MessageTypes.MSG_NODETAB_GETNEXT, NodeTabGetNextMessage::new);
        addDecoder(MessageTypes.MSG_FEATURE_GETALL, FeatureGetAllMessage::new);
        addDecoder(MessageTypes.MSG_FEATURE_GETNEXT, FeatureGetNextMessage::new);
        addDecoder(MessageTypes.MSG_FEATURE_GET, FeatureGetMessage::new);
        addDecoder(MessageTypes.MSG_FEATURE_SET, FeatureSetMessage::new);
        addDecoder(MessageTypes.MSG_STRING_GET, StringGetMessage::new);
        addDecoder(MessageTypes.MSG_STRING_SET, StringSetMessage::new);
        addDecoder(MessageTypes.MSG_ACCESSORY_SET, AccessorySetMessage::new);
        addDecoder(MessageTypes.MSG_ACCESSORY_GET, AccessoryGetMessage::new);
        addDecoder(MessageTypes.MSG_ACCESSORY_PARA_GET, AccessoryParaGetMessage::new);
        addDecoder(MessageTypes.MSG_BM_GET_RANGE, FeedbackGetRangeMessage::new);
        addDecoder(MessageTypes.MSG_LC_PORT_QUERY_ALL, LcPortQueryAllMessage::new);
        addDecoder(MessageTypes.MSG_LC_OUTPUT, LcOutputMessage::new);
        addDecoder(MessageTypes.MSG_LC_CONFIGX_GET_ALL, LcConfigXGetAllMessage::new);
        addDecoder(MessageTypes.MSG_LC_CONFIGX_SET, LcConfigXSetMessage::new);
        addDecoder(MessageTypes.MSG_LC_MACRO_GET, LcMacroGetMessage::new);
        addDecoder(MessageTypes.MSG_LC_MACRO_PARA_GET, LcMacroParaGetMessage::new);
        addDecoder(MessageTypes.MSG_CS_SET_STATE, CommandStationSetStateMessage::new);
        addDecoder(MessageTypes.MSG_CS_DRIVE, CommandStationDriveMessage::new);
        addDecoder(MessageTypes.MSG_GUEST_REQ_SUBSCRIBE, GuestRequestSubscribeMessage::new);
        addDecoder(MessageTypes.MSG_GUEST_REQ_UNSUBSCRIBE, GuestRequestUnsubscribeMessage::new);
        addDecoder(MessageTypes.MSG_GUEST_REQ_SEND, GuestRequestSendMessage::new);
        addDecoder(MessageTypes.MSG_GUEST_RESP_SUBSCRIPTION_COUNT, GuestResponseSubscriptionCountMessage::new);
        addDecoder(MessageTypes.MSG_GUEST_RESP_SUBSCRIPTION, GuestResponseSubscriptionMessage::new);
        addDecoder(MessageTypes.MSG_GUEST_RESP_SENT, GuestResponseSentMessage::new);
        addDecoder(MessageTypes.MSG_GUEST_RESP_NOTIFY, GuestResponseNotifyMessage::new);
    }

    protected final void addDecoder(int type, MessageDecoder decoder) {
        decoders.put(type, decoder);
    }

    @Override
    public List<CalnevanMessageInterface> create(byte[] content) throws ProtocolException {
        List<CalnevanMessageInterface> messages = super.create(content);
        for (int index = 0; index < messages.size(); index++) {
            CalnevanMessageInterface message = messages.get(index);
            MessageDecoder decoder = decoders.get(ByteUtils.getInt(message.getType()));
            if (decoder != null) {
                messages.set(index, decoder.decode(message.getAddr(), message.getNum(), message.getData()));
            }
        }
        return messages;
    }

    public GuestResponseSubscriptionCountMessage createGuestResponseSubscriptionCountMessage(byte[] addr, int num,
        TargetModeEnum targetMode, byte[] targetUniqueId, int ackSequence, int result, int nodeCount)
        throws ProtocolException {
        return new GuestResponseSubscriptionCountMessage(addr, num, targetMode, targetUniqueId, ackSequence, result,
            nodeCount);
    }

    public GuestResponseSubscriptionMessage createGuestResponseSubscriptionMessage(byte[] addr, int num,
        TargetModeEnum targetMode, byte[] targetUniqueId, int ackSequence, int result, int subscription)
        throws ProtocolException {
        return new GuestResponseSubscriptionMessage(addr, num, targetMode, targetUniqueId, ackSequence, result,
            subscription);
    }

    public GuestResponseSentMessage createGuestResponseSentMessage(byte[] addr, int num, TargetModeEnum targetMode,
        byte[] targetUniqueId, int ackSequence, int result) throws ProtocolException {
        return new GuestResponseSentMessage(addr, num, targetMode, targetUniqueId, ackSequence, result, null);
    }

    public FeatureResponse createFeatureResponse(byte[] addr, int num, Feature feature) throws ProtocolException {
        return new FeatureResponse(addr, num, feature.getType(), feature.getValue());
    }

    public FeatureCountResponse createFeatureCountResponse(byte[] addr, int num, int count, int streaming)
        throws ProtocolException {
        return responses.createFeatureCountResponse(addr, num, count, streaming);
    }

    public CalnevanMessageInterface createFeatureNaResponse(byte[] addr, int num, int number) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_FEATURE_NA, (byte) number);
    }

    public StringResponse createStringResponse(byte[] addr, int num, StringData stringData) throws ProtocolException {
        return responses.createStringResponse(addr, num, stringData);
    }

    public CalnevanMessageInterface createSysMagicResponse(byte[] addr, int num, Integer magic)
        throws ProtocolException {
        if (magic == null) {
            throw new ProtocolException("The magic of the node is not known.");
        }
        return responses.createSysMagicResponse(addr, num, magic);
    }

    public CalnevanMessageInterface createSysErrorResponse(byte[] addr, int num, SysErrorEnum errorState,
        byte[] reason) throws ProtocolException {
        byte[] data = new byte[1 + reason.length];
        data[0] = (errorState != null ? errorState : SysErrorEnum.CALNEVAN_ERR_NONE).getType();
        System.arraycopy(reason, 0, data, 1, reason.length);
        return new CalnevanMessage(addr, num, MessageTypes.MSG_SYS_ERROR, data);
    }

    public CalnevanMessageInterface createSysProtocolVersionResponse(byte[] addr, int num,
        ProtocolVersion protocolVersion) throws ProtocolException {
        return responses.createSysProtocolVersionResponse(addr, num, protocolVersion);
    }

    public CalnevanMessageInterface createSysSwVersionResponse(byte[] addr, int num, SoftwareVersion softwareVersion)
        throws ProtocolException {
        return responses.createSysSwVersionResponse(addr, num, softwareVersion);
    }

    public CalnevanMessageInterface createSysUniqueIdResponse(byte[] addr, int num, long uniqueId)
        throws ProtocolException {
        return responses.createSysUniqueIdResponse(addr, num, uniqueId);
    }

    public CalnevanMessageInterface createSysPongResponse(byte[] addr, int num, int marker) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_SYS_PONG, (byte) marker);
    }

    public CalnevanMessageInterface createSysIdentifyStateResponse(byte[] addr, int num, IdentifyState identifyState)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_SYS_IDENTIFY_STATE, identifyState.getType());
    }

    public CalnevanMessageInterface createPacketCapacityResponse(byte[] addr, int num, int packetCapacity)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_PKT_CAPACITY, (byte) packetCapacity);
    }

    public CalnevanMessageInterface createNodeTabCountResponse(byte[] addr, int num, int count)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_NODETAB_COUNT, (byte) count);
    }

    /**
     * @return the node table entry: version, local address, unique id (7 bytes)
     */
    public CalnevanMessageInterface createNodeTabResponse(byte[] addr, int num, int version, int localAddr,
        long uniqueId) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_NODETAB,
            CalnevanResponseFactory.nodeTabEntry(version, localAddr, uniqueId));
    }

    public CalnevanMessageInterface createNodeNotAvailableResponse(byte[] addr, int num, int localAddr)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_NODE_NA, (byte) localAddr);
    }

    public CalnevanMessageInterface createCommandStationStateResponse(byte[] addr, int num,
        CommandStationState commandStationState) throws ProtocolException {
        return responses.createCommandStationStateResponse(addr, num, commandStationState);
    }

    public CalnevanMessageInterface createCommandStationDriveAckResponse(byte[] addr, int num, AddressData address,
        DriveAcknowledge driveAcknowledge, Integer acknowledgedMessageNumber) throws ProtocolException {
        byte[] data = { (byte) address.getAddress(), (byte) (address.getAddress() >> 8),
            (byte) driveAcknowledge.ordinal(), (byte) (acknowledgedMessageNumber != null ? acknowledgedMessageNumber : 0) };
        return new CalnevanMessage(addr, num, MessageTypes.MSG_CS_DRIVE_ACK,
            acknowledgedMessageNumber != null ? data : Arrays.copyOf(data, 3));
    }

    public CalnevanMessageInterface createCommandStationDriveManualResponse(byte[] addr, int num,
        DriveState driveState) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_CS_DRIVE_MANUAL, toBytes(driveState));
    }

    public CalnevanMessageInterface createCommandStationDriveStateResponse(byte[] addr, int num, int opCode,
        DriveState driveState) throws ProtocolException {
        byte[] state = toBytes(driveState);
        byte[] data = new byte[1 + state.length];
        data[0] = (byte) opCode;
        System.arraycopy(state, 0, data, 1, state.length);
        return new CalnevanMessage(addr, num, MessageTypes.MSG_CS_DRIVE_STATE, data);
    }

    /**
     * @return the drive state as a drive command carries it
     */
    private static byte[] toBytes(DriveState driveState) {
        byte[] functions = driveState.getFunctions();
        return new byte[] { (byte) driveState.getAddress(), (byte) (driveState.getAddress() >> 8),
            (byte) driveState.getAddressFormat(), (byte) driveState.getOutputActive(), (byte) driveState.getSpeed(),
            functions[0], functions[1], functions[2], functions[3] };
    }

    /**
     * @param value
     *            the number of aspects, the execution state and the wait time
     */
    public CalnevanMessageInterface createAccessoryStateResponse(byte[] addr, int num, int accessoryNumber,
        Integer aspect, byte[] value) throws ProtocolException {
        return responses.createAccessoryStateResponse(addr, num, accessoryNumber, aspect, value);
    }

    public CalnevanMessageInterface createBoosterStateResponse(byte[] addr, int num, BoosterState boosterState)
        throws ProtocolException {
        return responses.createBoosterStateResponse(addr, num, boosterState);
    }

    public CalnevanMessageInterface createBoosterDiagnosticResponse(byte[] addr, int num, int current, int voltage,
        int temperature) throws ProtocolException {
        return responses.createBoosterDiagnosticResponse(addr, num, current, voltage, temperature);
    }
}
