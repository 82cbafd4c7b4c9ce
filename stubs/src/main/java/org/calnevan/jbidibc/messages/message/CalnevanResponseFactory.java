// Stands in for the protocol library's CalnevanResponseFactory: builds the messages of a node (answers and
// spontaneous messages) that the host side sends to a guest, in the data layout that MessageTypes gives.
package org.calnevan.jbidibc.messages.message;

import java.io.ByteArrayOutputStream;

import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.jbidibc.messages.LcConfigX;
import org.calnevan.jbidibc.messages.LcMacro;
import org.calnevan.jbidibc.messages.ProtocolVersion;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.StringData;
import org.calnevan.jbidibc.messages.enums.BoosterState;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.OccupationState;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.utils.ByteUtils;

public class CalnevanResponseFactory {

    public CalnevanMessage createSysMagicResponse(byte[] addr, int num, int magic) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_SYS_MAGIC, (byte) magic, (byte) (magic >> 8));
    }

    public CalnevanMessage createSysProtocolVersionResponse(byte[] addr, int num, ProtocolVersion protocolVersion)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_SYS_P_VERSION, protocolVersion.toBytes());
    }

    public CalnevanMessage createSysUniqueIdResponse(byte[] addr, int num, long uniqueId) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_SYS_UNIQUE_ID, ByteUtils.getUniqueIdBytes(uniqueId));
    }

    public CalnevanMessage createSysSwVersionResponse(byte[] addr, int num, SoftwareVersion softwareVersion)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_SYS_SW_VERSION, softwareVersion.toBytes());
    }

    public CalnevanMessage createNodeNewResponse(byte[] addr, int num, int version, int localAddr, long uniqueId)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_NODE_NEW, nodeTabEntry(version, localAddr, uniqueId));
    }

    public CalnevanMessage createNodeLostResponse(byte[] addr, int num, int version, int localAddr, long uniqueId)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_NODE_LOST, nodeTabEntry(version, localAddr, uniqueId));
    }

    static byte[] nodeTabEntry(int version, int localAddr, long uniqueId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(version);
        out.write(localAddr);
        out.writeBytes(ByteUtils.getUniqueIdBytes(uniqueId));
        return out.toByteArray();
    }

    public StringResponse createStringResponse(byte[] addr, int num, StringData stringData)
        throws ProtocolException {
        return new StringResponse(addr, num, stringData);
    }

    public FeatureCountResponse createFeatureCountResponse(byte[] addr, int num, int count, int streaming)
        throws ProtocolException {
        return new FeatureCountResponse(addr, num, count, streaming);
    }

    /**
     * @param timestamp
     *            the time of the change, {@code null} for none
     */
    public CalnevanMessage createOccupancyStateResponse(byte[] addr, int num, int detectorNumber,
        OccupationState occupationState, Integer timestamp) throws ProtocolException {
        int type = occupationState == OccupationState.OCCUPIED ? MessageTypes.MSG_BM_OCC : MessageTypes.MSG_BM_FREE;
        return timestamp != null
            ? new CalnevanMessage(addr, num, type, (byte) detectorNumber, (byte) timestamp.intValue(),
                (byte) (timestamp >> 8))
            : new CalnevanMessage(addr, num, type, (byte) detectorNumber);
    }

    public CalnevanMessage createOccupancyMultipleResponse(byte[] addr, int num, int baseAddress, int size,
        byte[] detectorStates) throws ProtocolException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(baseAddress);
        out.write(size);
        out.writeBytes(detectorStates);
        return new CalnevanMessage(addr, num, MessageTypes.MSG_BM_MULTIPLE, out.toByteArray());
    }

    public CalnevanMessage createOccupancyConfidenceResponse(byte[] addr, int num, int invalid, int freeze,
        int noSignal) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_BM_CONFIDENCE, (byte) invalid, (byte) freeze,
            (byte) noSignal);
    }

    public CalnevanMessage createCommandStationStateResponse(byte[] addr, int num,
        CommandStationState commandStationState) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_CS_STATE, commandStationState.getType());
    }

    /**
     * @param value
     *            the number of aspects, the execution state and the wait time
     */
    public CalnevanMessage createAccessoryStateResponse(byte[] addr, int num, int accessoryNumber, Integer aspect,
        byte[] value) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_ACCESSORY_STATE, (byte) accessoryNumber,
            (byte) (aspect != null ? aspect : 0xFF), value[0], value[1], value[2]);
    }

    public CalnevanMessage createAccessoryParaResponse(byte[] addr, int num, int accessoryNumber, int paraNumber,
        int[] values) throws ProtocolException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(accessoryNumber);
        out.write(paraNumber);
        for (int value : values) {
            out.write(value);
        }
        return new CalnevanMessage(addr, num, MessageTypes.MSG_ACCESSORY_PARA, out.toByteArray());
    }

    public CalnevanMessage createBoosterStateResponse(byte[] addr, int num, BoosterState boosterState)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_BOOST_STAT, boosterState.getType());
    }

    public CalnevanMessage createBoosterDiagnosticResponse(byte[] addr, int num, int current, int voltage,
        int temperature) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_BOOST_DIAGNOSTIC, (byte) current, (byte) (current >> 8),
            (byte) voltage, (byte) temperature);
    }

    public CalnevanMessage createLcNaResponse(byte[] addr, int num, CalnevanPort calnevanPort)
        throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_LC_NA, calnevanPort.getValues());
    }

    public CalnevanMessage createLcStatResponse(byte[] addr, int num, CalnevanPort calnevanPort, int portStatus)
        throws ProtocolException {
        byte[] port = calnevanPort.getValues();
        return new CalnevanMessage(addr, num, MessageTypes.MSG_LC_STAT, port[0], port[1], (byte) portStatus);
    }

    public CalnevanMessage createLcConfigXResponse(byte[] addr, int num, LcConfigX lcConfigX,
        PortModelEnum portModel) throws ProtocolException {
        return new LcConfigXResponse(addr, num, LcConfigX.getCodedPortConfig(null, lcConfigX, portModel));
    }

    public CalnevanMessage createLcMacroResponse(byte[] addr, int num, int macroNumber, int stepNumber,
        LcMacro lcMacro) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_LC_MACRO, lcMacro.getValues());
    }

    public CalnevanMessage createLcMacroParaResponse(byte[] addr, int num, int macroNumber, int parameterIndex,
        byte[] value) throws ProtocolException {
        return new CalnevanMessage(addr, num, MessageTypes.MSG_LC_MACRO_PARA, (byte) macroNumber,
            (byte) parameterIndex, value[0], value[1], value[2], value[3]);
    }

    public CalnevanMessage createLocalPongResponse(byte[] addr) throws ProtocolException {
        return new CalnevanMessage(addr, 0, MessageTypes.MSG_LOCAL_PONG);
    }
}
