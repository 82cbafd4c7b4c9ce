package org.calnevan.wizard.simulation;

import java.util.List;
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
 * it answers its state (off at the start), acknowledges drive commands and reports the DCC accessory commands it sends.
 */
@CalnevanNodeSimulator(vid = "13", pid = "104")
public class InterfaceSimulator extends AbstractSimulator {

    private static final int DIAGNOSTIC_PERIOD_SECONDS = 2;

    private SimulatorRegistry registry;

    private List<SimulatorNode> nodeTable = List.of();

    private int nodeTableIndex;

    private ScheduledExecutorService diagnosticWorker;

    private byte commandStationState = CommandStationState.OFF.getType();

    private BoosterState boosterState = BoosterState.OFF;

    public InterfaceSimulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "Interface");
    }

    @Override
    public void start(SimulatorRegistry registry, Consumer<CalnevanMessageInterface> sender) {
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
            diagnosticWorker.shutdownNow();
        }
    }

    private void sendDiagnostic() {
        // the track current varies a little around 250 mA, 16.0 V, 35 degrees Celsius
        int current = 250 + ThreadLocalRandom.current().nextInt(-20, 21);
        send(MessageTypes.MSG_BOOST_DIAGNOSTIC, (byte) current, (byte) (current >> 8), (byte) 160, (byte) 35);
    }

    @Override
    protected void processNodeRequest(CalnevanMessageInterface request) {
        switch (ByteUtils.getInt(request.getType())) {
            case MessageTypes.MSG_NODETAB_GETALL:
                // the nodes directly on this bus, entry 0 is the interface itself
                nodeTable = registry.getSimulators().stream().filter(node -> node.getAddr().length == 1)
                    .collect(Collectors.toList());
                nodeTableIndex = 0;
                send(MessageTypes.MSG_NODETAB_COUNT, (byte) nodeTable.size());
                break;
            case MessageTypes.MSG_NODETAB_GETNEXT:
                if (nodeTableIndex < nodeTable.size()) {
                    SimulatorNode node = nodeTable.get(nodeTableIndex++);
                    byte[] entry = new byte[9];
                    entry[0] = 1; // the version of the node table
                    entry[1] = node.getAddr()[0];
                    System.arraycopy(ByteUtils.getUniqueIdBytes(node.getUniqueId()), 0, entry, 2, 7);
                    send(MessageTypes.MSG_NODETAB, entry);
                }
                else {
                    send(MessageTypes.MSG_NODE_NA, (byte) 255);
                }
                break;
            case MessageTypes.MSG_CS_SET_STATE:
                if (request.getData()[0] != CommandStationState.QUERY.getType()) {
                    commandStationState = request.getData()[0];
                }
                send(MessageTypes.MSG_CS_STATE, commandStationState);
                break;
            case MessageTypes.MSG_BOOST_ON:
            case MessageTypes.MSG_BOOST_OFF:
                boosterState =
                    ByteUtils.getInt(request.getType()) == MessageTypes.MSG_BOOST_ON ? BoosterState.ON : BoosterState.OFF;
                send(MessageTypes.MSG_BOOST_STAT, boosterState.getType());
                break;
            case MessageTypes.MSG_BOOST_QUERY:
                send(MessageTypes.MSG_BOOST_STAT, boosterState.getType());
                break;
            case MessageTypes.MSG_CS_DRIVE:
                // the loco address, acknowledged
                send(MessageTypes.MSG_CS_DRIVE_ACK, request.getData()[0], request.getData()[1], (byte) 1);
                break;
            case MessageTypes.MSG_CS_ACCESSORY:
                // the address and the coil and aspect bits of the command sent on the track
                send(MessageTypes.MSG_CS_ACCESSORY_MANUAL, request.getData()[0], request.getData()[1],
                    (byte) (request.getData()[2] & 0x3F));
                break;
            default:
                super.processNodeRequest(request);
                break;
        }
    }
}
