/*
 * Simulates the interface node, which owns the bus. It answers the node table from the registry at
 * the moment of the query. A worker started in start sends booster diagnostics every two seconds
 * on its own thread until stop shuts it down. The base class passes unhandled requests to
 * processNodeRequest, which keeps the command station state, the booster state and one drive state
 * per loco, and hands any remaining types back to the base. drive merges each drive command into
 * the stored state of its loco and returns a copy, which is sent before the acknowledge.
 */
package org.calnevan.wizard.simulation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.calnevan.jbidibc.messages.enums.BoosterState;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.ThreadFactoryBuilder;
import org.calnevan.jbidibc.simulation.SimulatorNode;
import org.calnevan.jbidibc.simulation.SimulatorRegistry;
import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;

/**
 * The simulated interface node. It answers the node table with itself and the nodes behind it. Being a booster too, it
 * reports its diagnostic values every two seconds and answers its state (off at the start); being a command station,
 * it answers its state (off at the start), acknowledges drive commands, keeps the drive state of the locos it was told
 * to drive and reports them on a query of its loco list, and reports the DCC accessory commands it sends.
 */
@CalnevanNodeSimulator(vid = "13", pid = "104")
public class InterfaceSimulator extends AbstractSimulator {

    /**
     * Used as both the initial delay and the period, so the first report comes two seconds after
     * start.
     */
    private static final int DIAGNOSTIC_PERIOD_SECONDS = 2;

    /**
     * Read again at each GETALL, so nodes registered later still appear in the table.
     */
    private SimulatorRegistry registry;

    /**
     * Empty until the first GETALL, so a GETNEXT before it answers NODE_NA.
     */
    private List<SimulatorNode> nodeTable = List.of();

    private int nodeTableIndex;

    private ScheduledExecutorService diagnosticWorker;

    /**
     * The raw state byte; a QUERY is never stored here.
     */
    private byte commandStationState = CommandStationState.OFF.getType();

    /**
     * Written on the bus thread and read by the diagnostic thread to choose the current.
     */
    private BoosterState boosterState = BoosterState.OFF;

    /**
     * The drive states by loco address, as MSG_CS_DRIVE_STATE carries them after the op code.
     */
    private final Map<Integer, byte[]> locos = new LinkedHashMap<>();

    public InterfaceSimulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "Interface");
    }

    @Override
    public void start(SimulatorRegistry registry, Consumer<CalnevanMessageInterface> sender) {
        // The base start runs first, so the sender is set before the first diagnostic is sent.
        super.start(registry, sender);
        this.registry = registry;
        diagnosticWorker = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("boosterDiagnostic-%d").build());
        diagnosticWorker.scheduleAtFixedRate(this::sendDiagnostic, DIAGNOSTIC_PERIOD_SECONDS, DIAGNOSTIC_PERIOD_SECONDS,
            TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        if (diagnosticWorker != null) {
            // The null check covers a stop without a start; shutdownNow ends the fixed-rate
            // reports.
            diagnosticWorker.shutdownNow();
        }
    }

    private void sendDiagnostic() {
        // the track current varies a little around 250 mA while the booster is on, 16.0 V, 35 degrees Celsius
        int current = boosterState == BoosterState.ON ? 250 + ThreadLocalRandom.current().nextInt(-20, 21) : 0;
        // The current is sent low byte first; 262 mA, for example, goes out as 6, 1. While the
        // booster is on the value lies between 230 and 270, and it is 0 while off.
        send(MessageTypes.MSG_BOOST_DIAGNOSTIC, (byte) current, (byte) (current >> 8), (byte) 160, (byte) 35);
    }

    @Override
    protected void processNodeRequest(CalnevanMessageInterface request) {
        switch (ByteUtils.getInt(request.getType())) {
            case MessageTypes.MSG_NODETAB_GETALL:
                // the nodes directly on this bus, entry 0 is the interface itself
                nodeTable = registry.getSimulators().stream().filter(node -> node.getAddr().length == 1)
                    .collect(Collectors.toList());
                // Resets the cursor, so the following GETNEXTs walk the new snapshot from entry 0.
                nodeTableIndex = 0;
                send(MessageTypes.MSG_NODETAB_COUNT, (byte) nodeTable.size());
                break;
            case MessageTypes.MSG_NODETAB_GETNEXT:
                if (nodeTableIndex < nodeTable.size()) {
                    SimulatorNode node = nodeTable.get(nodeTableIndex++);
                    // The entry is 9 bytes: the table version, the one-byte address, then 7 unique
                    // id bytes.
                    byte[] entry = new byte[9];
                    entry[0] = 1; // the version of the node table
                    entry[1] = node.getAddr()[0];
                    // Copies the first 7 bytes of the unique id into positions 2 to 8.
                    System.arraycopy(ByteUtils.getUniqueIdBytes(node.getUniqueId()), 0, entry, 2, 7);
                    send(MessageTypes.MSG_NODETAB, entry);
                }
                else {
                    // After the last entry, each further GETNEXT answers NODE_NA with 255.
                    send(MessageTypes.MSG_NODE_NA, (byte) 255);
                }
                break;
            case MessageTypes.MSG_CS_SET_STATE:
                // A QUERY only reads the state. Any other value is stored raw and echoed.
                if (request.getData()[0] != CommandStationState.QUERY.getType()) {
                    commandStationState = request.getData()[0];
                }
                // Logs the stored byte converted back to its enum.
                LOGGER.info("Command station state: {}", CommandStationState.valueOf(commandStationState));
                send(MessageTypes.MSG_CS_STATE, commandStationState);
                break;
            case MessageTypes.MSG_BOOST_ON:
            case MessageTypes.MSG_BOOST_OFF:
                // One branch serves both requests; the request type alone decides ON or OFF.
                boosterState =
                    ByteUtils.getInt(request.getType()) == MessageTypes.MSG_BOOST_ON ? BoosterState.ON : BoosterState.OFF;
                LOGGER.info("Booster state: {}", boosterState);
                send(MessageTypes.MSG_BOOST_STAT, boosterState.getType());
                break;
            case MessageTypes.MSG_BOOST_QUERY:
                send(MessageTypes.MSG_BOOST_STAT, boosterState.getType());
                break;
            case MessageTypes.MSG_CS_DRIVE:
                // the drive state first, so the loco holds the new speed when the acknowledge is handled
                sendDriveState(MessageTypes.MSG_CS_DRIVE, drive(request.getData()));
                // the loco address, acknowledged
                send(MessageTypes.MSG_CS_DRIVE_ACK, request.getData()[0], request.getData()[1], (byte) 1);
                break;
            case MessageTypes.MSG_CS_ACCESSORY:
                // the address and the coil and aspect bits of the command sent on the track
                LOGGER.info("Command station: DCC accessory {} to aspect {}.",
                    (request.getData()[0] & 0xFF) | (request.getData()[1] & 0xFF) << 8, request.getData()[2] & 0x1F);
                send(MessageTypes.MSG_CS_ACCESSORY_MANUAL, request.getData()[0], request.getData()[1],
                    (byte) (request.getData()[2] & 0x3F));
                break;
            case MessageTypes.MSG_CS_QUERY:
                // The address is little-endian from data[1] and data[2]; bytes 3, 0 give address
                // 3. Address 0 means all locos. Locos answer in the order they were first driven,
                // and an address never driven gets no answer.
                int address = (request.getData()[1] & 0xFF) | (request.getData()[2] & 0xFF) << 8;
                locos.entrySet().stream().filter(loco -> address == 0 || loco.getKey() == address)
                    .forEach(loco -> sendDriveState(MessageTypes.MSG_CS_QUERY, loco.getValue()));
                break;
            default:
                super.processNodeRequest(request);
                break;
        }
    }

    /**
     * Sends the drive state with the op code: the type of the request it answers.
     */
    private void sendDriveState(int opCode, byte[] state) {
        // Byte 0 is the op code; the state bytes follow unchanged.
        byte[] data = new byte[1 + state.length];
        data[0] = (byte) opCode;
        System.arraycopy(state, 0, data, 1, state.length);
        send(MessageTypes.MSG_CS_DRIVE_STATE, data);
    }

    /**
     * Takes the speed and the function groups that the active bits of the drive command name.
     *
     * @return the new drive state of the loco
     */
    private byte[] drive(byte[] command) {
        // The key is the little-endian address from the first two bytes. The first drive of an
        // address creates its state with fixed initial bytes, which then stays in the table.
        byte[] state = locos.computeIfAbsent((command[0] & 0xFF) | (command[1] & 0xFF) << 8,
            address -> new byte[] { command[0], command[1], 0, 1, (byte) 0x80, 0, 0, 0, 0 });
        // Byte 2 is always taken from the command.
        state[2] = command[2];
        // Bit 0 of byte 3 selects whether the speed byte is taken.
        if ((command[3] & 0x01) != 0) {
            state[4] = command[4];
        }
        // the function groups F0-F4, F5-F8, F9-F12, F13-F20, F21-F28: byte and bits of the function bytes
        int[] groupByte = { 0, 1, 1, 2, 3 };
        int[] groupMask = { 0x1F, 0x0F, 0xF0, 0xFF, 0xFF };
        // Bits 1 to 5 of byte 3 select the groups, and only the masked bits of a selected function
        // byte are replaced. For example, group F5-F8 masks byte 6 with 0x0F: a state of 0xA3 and
        // a command of 0x5C give 0xAC.
        for (int group = 0; group < 5; group++) {
            if ((command[3] & (1 << (group + 1))) != 0) {
                int index = 5 + groupByte[group];
                state[index] = (byte) ((state[index] & ~groupMask[group]) | (command[index] & groupMask[group]));
            }
        }
        // The logged speed leaves out bit 7 of the speed byte.
        LOGGER.info("Command station: loco {} speed {}, functions {} {} {} {}",
            (state[0] & 0xFF) | (state[1] & 0xFF) << 8, state[4] & 0x7F, state[5], state[6], state[7], state[8]);
        // Returns a copy, so later drives that change the stored array do not alter a state
        // already handed to send.
        return state.clone();
    }
}
